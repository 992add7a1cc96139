/*
 * Static helpers. The timeout checks compare the current time in seconds with times stored in
 * Prefs, using intervals from Config. The same-host test uses the base URL in the stored
 * AppConfig. There is also date reformatting, a snackbar with a dismiss action, and a share
 * chooser.
 */
package com.cybeto.blog.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.cybeto.blog.R;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.network.model.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {

    // the posts are requested again once ARTICLES_REQUEST_TIMEOUT seconds have passed
    public static boolean isPostRequestTimeout() {
        long lastRequest = Prefs.with(MyApplication.getInstance().getApplicationContext()).getPostLastRequestTime();
        // Inclusive bound: with the last request at T and a timeout D, this is true from T + D on.
        return System.currentTimeMillis() / 1000 - lastRequest >= Config.ARTICLES_REQUEST_TIMEOUT;
    }

    // an interstitial is shown at most once every INTERSTITIAL_INTERVAL seconds
    public static boolean isInterstitialTimeout() {
        long lastShown = Prefs.with(MyApplication.getInstance().getApplicationContext()).getInterstitialTime();
        return System.currentTimeMillis() / 1000 - lastShown >= Config.INTERSTITIAL_INTERVAL;
    }

    // true when the url is on the blog's own host
    public static boolean isSameDomain(String url) {
        AppConfig appConfig = Prefs.with(MyApplication.getInstance().getApplicationContext()).getAppConfig();
        if (appConfig == null || url == null) {
            // Before any AppConfig is stored, no URL counts as the same domain.
            return false;
        }
        String host = Uri.parse(url).getHost();
        // Only the host is compared, ignoring case, scheme and port; a URL without a host, such as
        // a relative one, is never the same domain.
        return host != null && host.equalsIgnoreCase(Uri.parse(appConfig.getBaseUrl()).getHost());
    }

    // the API's timestamp (yyyy-MM-dd HH:mm:ss) as the date it was published on
    public static String getTimeStampOn(String timestamp) {
        // New formatters on every call, since SimpleDateFormat keeps state while parsing and
        // formatting.
        SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat displayFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        try {
            return displayFormat.format(apiFormat.parse(timestamp));
        } catch (ParseException e) {
            // A string that does not parse is returned unchanged; parsing stops at the end of the
            // pattern, so any trailing text is ignored.
            return timestamp;
        }
    }

    public static void snack(View view, String message, String action) {
        snack(view, message, action, false);
    }

    public static void snack(View view, String message, String action, boolean isShort) {
        final Snackbar snackbar = Snackbar.make(view, message, isShort ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG);
        snackbar.setAction(action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action button only dismisses the snackbar.
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    public static void showShareWidget(Context context, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Wrapping the intent in a chooser makes the picker appear each time, with the share
        // title, instead of using a default app.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_share)));
    }
}
