/*
 * Exposes one permission name string as a compile-time constant.
 */
package com.cybeto.blog;

public final class Manifest {
    /**
     * Nesting makes callers reference it as Manifest.permission.C2D_MESSAGE.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cybeto.kishorim.permission.C2D_MESSAGE";
    }
}
