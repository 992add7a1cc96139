/*
 * Converts dp values to pixels using the application's display metrics, so callers need not pass a
 * Context.
 */
package com.cybeto.blog.helper;

import android.content.res.Resources;
import android.util.TypedValue;

import com.cybeto.blog.app.MyApplication;

public class ViewUtils {
    public static int dpToPx(final int dp) {
        final Resources r =  MyApplication.getInstance().getApplicationContext().getResources();
        // At density 1.5, 3 dp becomes 4.5 and rounds to 5 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }
}
