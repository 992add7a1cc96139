/*
 * Holds compile-time constants shared across the app: the database name and version, string keys
 * for broadcasts and extras, numeric codes for request, response and push types, page sizes, and
 * ad and notification settings. Static final strings and primitives are inlined into the classes
 * that use them, so changing a value means recompiling those classes. The single non-final field,
 * appendNotificationMessages, is mutable state shared by the whole process.
 */
package com.cybeto.blog.app;

public class Config {

    public static final String TOPIC_GLOBAL = "app_ID";



    public static final String FB_APP_ID = "YOUR_FB_APP_ID";

    //============================================================================================
    // Application database name and version
    //============================================================================================
    public static final String DATABASE_NAME = "wptoapp.db";
    public static final int DATABASE_VERSION = 1;

    //============================================================================================
    // Broadcast receiver and services constants
    //============================================================================================
    public static final String POSTS_DOWNLOADED = "postsDownloaded";
    /**
     * These action strings must stay distinct from one another, or a receiver matching on the
     * string could not tell the events apart.
     */
    public static final String CATEGORIES_DOWNLOADED = "categoriesDownloaded";
    public static final String APP_CONFIG_DOWNLOADED = "appConfigDownloaded";
    public static final String DOWNLOADED_ERROR = "downloadError";


    //============================================================================================
    // Adapters and article list constants
    //============================================================================================
    public static final int POSTS_PAGE_SIZE = 20;
    /**
     * At 10, this is half of POSTS_PAGE_SIZE, so two of these pages fit in one page of 20.
     */
    public static final int POSTS_PAGE_LOCAL_SIZE = 10;
    public static final int ARTICLES_REQUEST_TIMEOUT = 20;
    /**
     * At 50, a sync page is two and a half times POSTS_PAGE_SIZE.
     */
    public static final int POSTS_SYNC_PAGE_SIZE = 50;




    //============================================================================================
    // Response type constants
    //============================================================================================
    public static final int TYPE_POST = 1;
    public static final int TYPE_ABOUT = 2;
    public static final int TYPE_PRIVACY = 3;




    //============================================================================================
    // Notification badge builder constants
    //============================================================================================
    public static boolean appendNotificationMessages = false;

    //============================================================================================
    // Request type constants
    //============================================================================================
    public static final int REQUEST_APP_CONFIG = 0;
    public static final int REQUEST_RECENT_POSTS = 1;
    public static final int REQUEST_OLDER_POSTS = 2;
    public static final int REQUEST_CATEGORIES = 5;
    public static final int REQUEST_SYNC = 6;

    //============================================================================================
    // Extras constants
    //============================================================================================

    public static final String REQUEST_TYPE = "reqType";


    //============================================================================================
    // Ads management
    //============================================================================================;
    public static final int NUMBER_OF_POST_SLIDES = 4;
    public static final int NUMBER_OF_RELATED_POSTS = 6;
    public static final int INTERSTITIAL_INTERVAL = 180;
    /**
     * This value is ten times INTERSTITIAL_INTERVAL (1800 against 180), so both must be changed in
     * the same unit.
     */
    public static final int INTERSTITIAL_UPDATE_CHECK = 1800;



    //============================================================================================
    // Push notification constants
    //============================================================================================;
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final int NOTIFICATION_ID = 100;
    /**
     * The two IDs differ, so if both are passed to Android's NotificationManager.notify, posting
     * one does not replace the other.
     */
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;

    public static final int PUSH_TYPE_REFRESH = 1;
    public static final int PUSH_TYPE_NEW_POST = 2;

    public static final int SYNC_INTERVAL = 10000;

    //============================================================================================
    // Ads display
    //============================================================================================;
    public static final boolean enableTestAds = false;
    public static final int adHeight=60;
}
