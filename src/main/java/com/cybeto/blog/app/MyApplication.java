/*
 * Keeps the running application in a static field set in onCreate and hands out one lazily made
 * AdManager. It also logs screen views and stops the background sync.
 */
package com.cybeto.blog.app;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.cybeto.blog.helper.AdManager;
import com.cybeto.blog.service.SyncService;

public class MyApplication extends Application {

    private static final String TAG = MyApplication.class.getSimpleName();

    private static MyApplication mInstance;

    private static AdManager adManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public static synchronized AdManager getAdManager() {
        // Creation happens under the class lock, so callers on different threads all get the same
        // AdManager.
        if (adManager == null) {
            adManager = new AdManager();
        }
        return adManager;
    }

    // no analytics library is in the build: the screen views are logged
    public void trackScreenView(String screenName) {
        Log.d(TAG, "Screen view: " + screenName);
    }

    // stopping the background sync and its timer
    public void stopSync() {
        if (SyncService.timer != null) {
            SyncService.timer.cancel();
            // Clearing the shared field after cancelling lets a later check see that no timer
            // runs.
            SyncService.timer = null;
        }
        stopService(new Intent(this, SyncService.class));
    }
}
