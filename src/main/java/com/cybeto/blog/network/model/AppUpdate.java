/*
 * Holds the result of an update check as a mutable pair: whether an update is available and the
 * new version string, exposed through plain getters and setters.
 */
package com.cybeto.blog.network.model;

public class AppUpdate {
    boolean available;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    String newVersion;
}
