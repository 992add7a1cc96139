/*
 * Posts status-bar notifications built from a title, a message and the intent to open on a tap.
 * When an image URL is given and it downloads and decodes into a bitmap, a big-picture
 * notification is posted under NOTIFICATION_ID_BIG_IMAGE; otherwise an inbox-style one goes under
 * NOTIFICATION_ID. The inbox one may list earlier messages stored in Prefs, and the image is
 * fetched synchronously on the calling thread. A static helper separately reports whether the
 * app's package is in a foreground process.
 */
package com.cybeto.blog.helper;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.cybeto.blog.R;
import com.cybeto.blog.app.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NotificationUtils {

    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * With no image this always takes the inbox-style path.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        showNotificationMessage(title, message, timeStamp, intent, null);
    }

    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        // check for empty push message
        if (TextUtils.isEmpty(message)) {
            // A null or empty message posts nothing.
            return;
        }

        // Request code 0 is used for every notification, and FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent that matches, so tapping opens this call's intent and extras.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_placeholder)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent);

        // A null or empty URL skips the download; a failed download or an undecodable image
        // returns null and falls through to the inbox style.
        Bitmap bitmap = TextUtils.isEmpty(imageUrl) ? null : getBitmapFromURL(imageUrl);
        if (bitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(title);
            // The big-picture summary and the content text have their HTML markup stripped.
            bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
            bigPictureStyle.bigPicture(bitmap);
            builder.setContentText(Html.fromHtml(message).toString()).setStyle(bigPictureStyle);
            notify(Config.NOTIFICATION_ID_BIG_IMAGE, builder);
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            if (Config.appendNotificationMessages) {
                // the earlier messages are shown above the new one
                Prefs.with(mContext).addNotification(message);
                // Stored messages are joined by '|'; split takes a regex, so the pipe is escaped:
                // "a|b" gives the lines a and b.
                for (String notification : Prefs.with(mContext).getNotifications().split("\\|")) {
                    inboxStyle.addLine(notification);
                }
            } else {
                inboxStyle.addLine(message);
            }
            // Unlike the big-picture path, the text here is the raw message, with any markup left
            // in.
            builder.setContentText(message).setStyle(inboxStyle);
            // Reusing one id means each new text notification replaces the previous one instead of
            // stacking.
            notify(Config.NOTIFICATION_ID, builder);
        }
    }

    private void notify(int id, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    // downloading the notification's big image
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            // Malformed URLs and connection or read errors are IOExceptions and end in null; the
            // stream is closed in the finally block, even when decoding fails.
            HttpURLConnection connection = (HttpURLConnection) new URL(strURL).openConnection();
            connection.setDoInput(true);
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // true when none of the app's activities is in front
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        // A null process list is treated as background, so the method returns true.
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                // Only foreground processes whose package list includes this app's package count;
                // finding one returns false at once.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && processInfo.pkgList != null) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
