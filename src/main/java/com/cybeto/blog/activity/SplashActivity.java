/*
 * Decides at startup whether the home screen can open from locally stored data, or whether the
 * configuration, posts and categories must first be downloaded through a background service. On
 * each resume it registers one receiver for four local broadcast actions, then checks the saved
 * preferences. Without a saved config it drops the database tables and requests the config; with
 * one it either opens home directly or requests posts and categories. The receiver answers each
 * completion or error broadcast by opening home once offline data is usable, or an error screen
 * when it is not. It is unregistered on pause, so broadcasts act only while this screen is in
 * front.
 */
package com.cybeto.blog.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cybeto.blog.R;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.helper.Utils;
import com.cybeto.blog.network.model.AppConfig;
import com.cybeto.blog.service.ApiService;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    private BroadcastReceiver mDownloadBroadcastReceiver;
    private ImageView logoBrand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here but registered in onResume and unregistered in onPause, so broadcasts
        // sent while paused are not received.
        mDownloadBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // the home or error screen has already been opened
                if (isFinishing()) {
                    return;
                }
                // checking for type intent filter
                if (intent.getAction().equals("appConfigDownloaded")) {
                    // App config has been downloaded
                    if (canRunOffline()) {
                        launchHome();
                    } else {
                        // A config alone is not enough to run offline, so posts and categories are
                        // requested next; each of their broadcasts checks canRunOffline again.
                        fetchAppData();
                    }
                } else if (intent.getAction().equals("postsDownloaded")) {
                    // Posts has been downloaded
                    if (canRunOffline()) {
                        launchHome();
                    }
                } else if (intent.getAction().equals("categoriesDownloaded")) {
                    // Categories have been downloaded
                    if (canRunOffline()) {
                        launchHome();
                    }
                } else if (intent.getAction().equals("downloadError")) {
                    // Download error occurred
                    if (canRunOffline()) {
                        launchHome();
                    } else {
                        startActivity(new Intent(SplashActivity.this, NetworkErrorActivity.class));
                        finish();
                    }
                }
            }
        };

        setContentView(R.layout.activity_splash);

        logoBrand = (ImageView) findViewById(R.id.logo_brand);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same receiver instance is registered once per action; the single unregister call in
        // onPause removes it for all four.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadBroadcastReceiver,
                new IntentFilter("appConfigDownloaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadBroadcastReceiver,
                new IntentFilter("postsDownloaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadBroadcastReceiver,
                new IntentFilter("categoriesDownloaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadBroadcastReceiver,
                new IntentFilter("downloadError"));

        // Runs on every resume, so returning to this screen makes the startup decision again.
        downloadApp();
    }

    private void downloadApp() {

        AppConfig appConfig = Prefs.with(this).getAppConfig();
        // No saved config means the stored tables are dropped while the config is requested; the
        // config broadcast then drives the next step.
        if (appConfig == null) {
            setContentView(R.layout.activity_splash);
            fetchAppConfig();
            DatabaseHandler.getInstance(this).dropAllTables();

        } else {
            if (canRunOffline()) {
                // Even with usable offline data, a post request timeout triggers a refresh. This
                // direct path opens home without storing a new request time, unlike launchHome.
                if (!Utils.isPostRequestTimeout()) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                } else {
                    fetchAppData();
                }
            } else {
                fetchAppData();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadBroadcastReceiver);
    }

    private void fetchAppConfig() {
        Intent intentConfig = new Intent(this.getApplicationContext(), ApiService.class);
        // The service chooses which request to make from the reqType extra.
        intentConfig.putExtra("reqType", Config.REQUEST_APP_CONFIG);
        this.startService(intentConfig);
    }

    private void fetchAppData() {
        // Posts and categories are requested as two separate service starts, and each answers with
        // its own broadcast.
        Intent intentPosts = new Intent(this.getApplicationContext(), ApiService.class);
        intentPosts.putExtra("reqType", Config.REQUEST_RECENT_POSTS);
        this.startService(intentPosts);

        Intent intentCategories = new Intent(this.getApplicationContext(), ApiService.class);
        intentCategories.putExtra("reqType", Config.REQUEST_CATEGORIES);
        this.startService(intentCategories);
    }

    private void launchHome() {
        // Stores the current time in whole seconds, so 1,500,000 ms becomes 1,500.
        Prefs.with(this.getApplicationContext()).setPostLastRequestTime(System.currentTimeMillis() / 1000);
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private boolean canRunOffline() {
        AppConfig appConfig = Prefs.with(this.getApplicationContext()).getAppConfig();
        DatabaseHandler dbHandler = DatabaseHandler.getInstance(this);

        // Offline use needs the database to report it can run offline, a saved config, and a
        // non-empty base URL in that config; a config with an empty base URL counts as unusable.
        return dbHandler.canRunOffline() && appConfig != null && !TextUtils.isEmpty(appConfig.getBaseUrl());
    }


}
