/*
 * Keeps one repeating Timer that, 500 ms after each start and then every SYNC_INTERVAL ms, asks
 * ApiService for the next sync page while Prefs shows no page in progress. The timer is static, so
 * a new start cancels the previous one. onDestroy cancels it and sets it to null.
 */
package com.cybeto.blog.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.cybeto.blog.app.Config;
import com.cybeto.blog.helper.Prefs;

import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service {

    final String TAG = SyncService.class.getSimpleName();
    Context mContext;
    public static Timer timer = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mContext = this;

        // one sync timer at a time
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                if (!Prefs.with(getApplicationContext()).isSyncProgress()) {
                    Intent sync = new Intent(getApplicationContext(), ApiService.class);
                    sync.putExtra("reqType", Config.REQUEST_SYNC);
                    startService(sync);
                } else {
                    // A page still in progress at a tick stops the service; onDestroy then cancels
                    // the timer, ending the periodic sync until the service is started again.
                    stopSelf();
                }
            }

        }, 500, Config.SYNC_INTERVAL);

        // START_STICKY asks the system to restart the service after it is killed, which creates a
        // new timer.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }


    }
}
