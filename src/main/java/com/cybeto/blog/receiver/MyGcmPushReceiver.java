/*
 * Handles incoming GCM push messages and picks an action from the integer in the "flag" extra. A
 * refresh push asks ApiService for recent posts and app config. A new-post push does the same
 * refresh when the app is in the foreground. When the app is in the background, it instead reads
 * the JSON "data" extra to build a tap intent, which opens one post when "postId" is set and the
 * main screen otherwise, and shows it through NotificationUtils, with a big image when "image" is
 * non-empty.
 */
package com.cybeto.blog.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cybeto.blog.activity.MainActivity;
import com.cybeto.blog.activity.PostFullActivity;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.helper.NotificationUtils;
import com.cybeto.blog.service.ApiService;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmPushReceiver extends GcmListenerService {

    /**
     * Replaced by each show method before use; nothing else in this class reads it.
     */
    private NotificationUtils notificationUtils;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Integer.parseInt throws NumberFormatException when "flag" is missing (null) or not
        // numeric; a number matching neither case is ignored.
        int pushType = Integer.parseInt(data.getString("flag"));
        switch (pushType) {
            case Config.PUSH_TYPE_REFRESH:
                handleRefresh(data);
                break;
            case Config.PUSH_TYPE_NEW_POST:
                handleNewPost(data);
                break;
        }
    }

    /**
     * The data argument is unused. Each startService only queues an ApiService request, and
     * ApiService enqueues its calls asynchronously, so the two fetches may finish in either order.
     */
    private void handleRefresh(Bundle data) {
        // refresh recent posts and app config
        Intent intentPosts = new Intent(getApplicationContext(), ApiService.class);
        intentPosts.putExtra("reqType", Config.REQUEST_RECENT_POSTS);
        startService(intentPosts);

        Intent intentApp = new Intent(getApplicationContext(), ApiService.class);
        intentApp.putExtra("reqType", Config.REQUEST_APP_CONFIG);
        startService(intentApp);
    }

    private void handleNewPost(Bundle data) {
        // Boolean.parseBoolean gives false for null or anything but "true" (any case), so a push
        // without this key still shows a notification below.
        boolean isBackground = Boolean.parseBoolean(data.getString("isBackground"));

        // app is in foreground, just refresh the content
        if (!NotificationUtils.isAppInBackground(getApplicationContext())) {
            handleRefresh(data);

        } else {
            // app is in background, show the notification in notification tray
            String imageUrl = data.getString("image");
            String jsonPayload = data.getString("data");

            if (jsonPayload != null) {
                try {
                    JSONObject payload = new JSONObject(jsonPayload);
                    // getString throws JSONException when "category" is absent; the empty catch
                    // then drops the push without a notification.
                    String category = payload.getString("category");
                    String postId = null;
                    // isNull is true both for a missing key and for a JSON null, so either case
                    // leaves postId null and routes to MainActivity.
                    if (!payload.isNull("postId")) postId = payload.getString("postId");
                    Intent intent;

                    // if the push is of article type then intent will contain the
                    // post id to open the post in fullscreen
                    if (postId != null) {
                        intent = new Intent(getApplicationContext(), PostFullActivity.class);
                        intent.putExtra("category", category);
                        intent.putExtra("postId", postId);
                    } else {
                        // no post attached, open the main screen on notification click
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                    }

                    // With isBackground "true" the intent is built but no notification is shown.
                    if (!isBackground) {
                        String title = data.getString("title");
                        String message = data.getString("message");
                        String timestamp = data.getString("timestamp");

                        // TextUtils.isEmpty treats a null and an empty image URL alike, so both
                        // get the plain notification.
                        if (TextUtils.isEmpty(imageUrl)) {
                            showNotificationMessage(getApplicationContext(), title, message, timestamp, intent);
                        } else {
                            // image is present, show notification with image
                            showNotificationMessageWithBigImage(getApplicationContext(), title, message, timestamp, intent, imageUrl);
                        }
                    }
                } catch (JSONException e) {
                }
            }

        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context; together
     * with CLEAR_TASK the tapped screen starts a fresh task.
     */
    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    private void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, imageUrl);
    }

}
