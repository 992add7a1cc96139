/*
 * Keeps app state in one private SharedPreferences file: request timestamps, the last interstitial
 * time, a '|'-joined list of notification paths, a sync page counter, sync and ad flags, and the
 * app config serialized as JSON with Gson. Access goes through the with singleton, and every
 * setter writes asynchronously with apply.
 */
package com.cybeto.blog.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.blog.network.model.AppConfig;
import com.google.gson.Gson;

public class Prefs {

    private static final String PREFS_NAME = "blogtoapp";
    private static final String KEY_LAST_ARTICLES_REQUEST = "lastOffersRequestTime";
    private static final String KEY_LAST_UPDATE_CHECK = "lastUpdateCheck";
    private final String KEY_IS_AD_LOADED = "isAdLoaded";
    private static final String KEY_APP_CONFIG = "appConfig";
    private static final String KEY_LAST_INTERSTITIAL_AD = "lastInterstitalTime";
    private final static String KEY_SYNC_PAGE = "syncPage";
    private final static String KEY_IS_SYNC_PROGRESS = "isSync";
    private final static String KEY_NOTIFICATIONS = "notifications";
    /**
     * Created on the first call to with, from that context's application context; contexts passed
     * to later calls are not used.
     */
    private static Prefs instance;

    private final SharedPreferences sharedPreferences;

    /**
     * Static and reassigned by each setter before use, so every write starts from a fresh edit
     * session.
     */
    private static SharedPreferences.Editor editor;

    public Prefs(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        if (instance == null) {
            instance = new Prefs(context);
        }
        return instance;
    }

    /**
     * AdManager passes seconds since the epoch for the interstitial time; the stored timestamps
     * are plain longs with no unit kept.
     */
    public void setPostLastRequestTime(Long timeInSeconds) {
        editor = sharedPreferences.edit();
        editor.putLong(KEY_LAST_ARTICLES_REQUEST, timeInSeconds);
        editor.apply();
    }

    /**
     * Returns 0 when no request time was ever stored; the other timestamp getters do the same.
     */
    public Long getPostLastRequestTime() {
        return sharedPreferences.getLong(KEY_LAST_ARTICLES_REQUEST, 0);
    }

    public void setUpdateCheckRequestTime(Long timeInSeconds) {
        editor = sharedPreferences.edit();
        editor.putLong(KEY_LAST_UPDATE_CHECK, timeInSeconds);
        editor.apply();
    }

    public Long getUpdateCheckRequestTime() {
        return sharedPreferences.getLong(KEY_LAST_UPDATE_CHECK, 0);
    }

    public void setInterstitialTime(Long time) {
        editor = sharedPreferences.edit();
        editor.putLong(KEY_LAST_INTERSTITIAL_AD, time);
        editor.apply();
    }

    public Long getInterstitialTime() {
        return sharedPreferences.getLong(KEY_LAST_INTERSTITIAL_AD, 0);
    }

    /**
     * Joins paths with a '|' separator: with "a" stored, adding "b" stores "a|b". The first path
     * is stored alone, with no separator.
     */
    public void addNotification(String notificationPath) {
        editor = sharedPreferences.edit();
        String notifications = getNotifications();
        if(notifications != null) {
            notifications += ("|" + notificationPath);
        } else {
            notifications = notificationPath;
        }
        editor.putString(KEY_NOTIFICATIONS, notifications);
        editor.apply();
    }

    /**
     * The whole config is stored as one JSON string under a single key, replacing any earlier
     * value.
     */
    public void setAppConfig(AppConfig appConfig) {
        editor = sharedPreferences.edit();
        Gson gson = new Gson();
        editor.putString(KEY_APP_CONFIG, gson.toJson(appConfig));
        editor.apply();
    }

    /**
     * Returns null when nothing was stored, as before setAppConfig or after clear; otherwise Gson
     * builds a new AppConfig from the stored JSON on every call.
     */
    public AppConfig getAppConfig() {
        String config = sharedPreferences.getString(KEY_APP_CONFIG, null);
        if(config != null) {
            Gson gson = new Gson();
            return gson.fromJson(config, AppConfig.class);
        }
        return null;
    }

    public String getNotifications() {
        return sharedPreferences.getString(KEY_NOTIFICATIONS, null);
    }

    public void setSyncProgress(boolean isSync) {
        editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_SYNC_PROGRESS, isSync);
        editor.apply();
    }

    public boolean isSyncProgress() {
        return sharedPreferences.getBoolean(KEY_IS_SYNC_PROGRESS, false);
    }

    public boolean isAdLoaded() {
        return sharedPreferences.getBoolean(KEY_IS_AD_LOADED, false);
    }

    /**
     * Reads, then writes one higher, so starting from the default page 1 the first call stores 2.
     */
    public void incSyncPage() {
        editor = sharedPreferences.edit();
        int syncPage = getSyncPage();
        editor.putInt(KEY_SYNC_PAGE, syncPage + 1);
        editor.apply();
    }

    public void setAdLoaded(boolean isLoaded) {
        editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_AD_LOADED, isLoaded);
        editor.apply();
    }

    /**
     * Pages count from 1 when nothing is stored.
     */
    public int getSyncPage() {
        return sharedPreferences.getInt(KEY_SYNC_PAGE, 1);
    }

    /**
     * Removes every key, including the config, so getAppConfig then returns null and getSyncPage
     * returns 1.
     */
    public void clear() {
        editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
