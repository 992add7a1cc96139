/*
 * Robolectric tests of SyncService, ApiService commands and push handling, run through the Device
 * and BlogApiServer set up in AppTestCase. They check the requests the server saw, the rows stored
 * in the content provider, the local broadcasts, the services started or stopped, and the
 * notifications posted. A @Before registers one receiver on four broadcast actions and collects
 * their intents in arrival order. The command helper starts ApiService with a request type and
 * waits for exactly one new broadcast. Pushes are built from key/value extras, and the app is put
 * in front or in the background by faking its process importance.
 */
package com.cybeto.blog;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cybeto.blog.activity.MainActivity;
import com.cybeto.blog.activity.PostFullActivity;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.receiver.MyGcmPushReceiver;
import com.cybeto.blog.service.ApiService;
import com.cybeto.blog.service.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the background sync, ApiService's commands and push messages
public class BackgroundTest extends AppTestCase {

    private Context app;
    /**
     * Broadcasts from every registered action, in the order they arrive.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // One receiver is registered per action, so each broadcast is recorded once, whatever its
        // action.
        for (String action : new String[]{Config.APP_CONFIG_DOWNLOADED, Config.POSTS_DOWNLOADED, Config.CATEGORIES_DOWNLOADED, Config.DOWNLOADED_ERROR}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /**
     * The wait checks for exactly one more broadcast, so it expects each command to broadcast once
     * and only one command at a time.
     */
    private Intent command(int requestType) {
        int before = broadcasts.size();
        device.run(new Intent(app, ApiService.class).putExtra(Config.REQUEST_TYPE, requestType));
        final int expected = before + 1;
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return broadcasts.size() == expected;
            }
        });
        return broadcasts.get(before);
    }

    // a java.util.Timer's thread lives until the timer is cancelled
    private static boolean timerRunning() {
        // Any thread named after the java.util.Timer default pattern counts, whoever created it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void syncStoresPagesOfFiftyUntilAnEmptyPageStopsIt() {
        firstStart();
        device.step();
        // AppTestCase holds SyncService starts, so the first held intent is the one the home
        // screen sent.
        Intent started = device.getHeldIntents().get(0);
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // started again, as each new home screen starts it
        Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1).startCommand(0, 2);

        // the timer asks ApiService for the first page
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                // The sync page moving to 2 means page 1 was fetched and stored.
                return Prefs.with(app).getSyncPage() == 2;
            }
        });
        assertEquals(1, requestsTo("/v1/posts?page=1&count=50"));
        // Page 1 asked for fifty posts and thirty were stored, so it was a short page.
        assertEquals(30, count(AppContentProvider.URI_ARTICLES, "type = " + Config.TYPE_POST));

        // Asking for the next sync page directly: it comes back empty, which should cancel the
        // timer, clear SyncService.timer and stop the service.
        device.run(new Intent(app, ApiService.class).putExtra(Config.REQUEST_TYPE, Config.REQUEST_SYNC));
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return SyncService.timer == null && !timerRunning();
            }
        });
        assertEquals(1, requestsTo("/v1/posts?page=2&count=50"));
        // The service must have stopped itself after the empty page.
        assertEquals(SyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void commandsStoreWhatTheyFetchedAndBroadcastIt() {
        // Fetching the app config stores its base URL and also brings three active categories.
        assertEquals(Config.APP_CONFIG_DOWNLOADED, command(Config.REQUEST_APP_CONFIG).getAction());
        assertEquals(server.getApiUrl(), Prefs.with(app).getAppConfig().getBaseUrl());
        assertEquals(3, count(AppContentProvider.URI_CATEGORIES, "is_active = 1"));

        assertEquals(Config.CATEGORIES_DOWNLOADED, command(Config.REQUEST_CATEGORIES).getAction());
        // The categories command stores all four categories, including the inactive one named
        // Food.
        assertEquals(4, count(AppContentProvider.URI_CATEGORIES, null));
        assertEquals(1, count(AppContentProvider.URI_CATEGORIES, "is_active = 0 AND name = 'Food'"));

        assertEquals(Config.POSTS_DOWNLOADED, command(Config.REQUEST_RECENT_POSTS).getAction());
        // Twenty recent posts, all with postId above 10.
        assertEquals(20, count(AppContentProvider.URI_ARTICLES, "type = " + Config.TYPE_POST + " AND postId > 10"));

        // the older posts: the page after the twenty stored
        assertEquals(Config.POSTS_DOWNLOADED, command(Config.REQUEST_OLDER_POSTS).getAction());
        // Twenty posts stored at twenty per page gives page 2; afterwards thirty are stored, so
        // that page held ten.
        assertEquals(1, requestsTo("/v1/posts?page=2&count=20"));
        assertEquals(30, count(AppContentProvider.URI_ARTICLES, "type = " + Config.TYPE_POST));
        // Category 4's posts, read through the per-category posts URI.
        assertEquals(7, count(android.net.Uri.parse(AppContentProvider.CATEGORIES_POSTS_ALL_BASE + 4), null));
    }

    @Test
    public void failedCommandBroadcastsDownloadErrorWithUrlAndMessage() throws Exception {
        PostTest.pointAtClosedPort();
        // Read after PostTest.pointAtClosedPort, so it is the base URL the failing request will
        // use.
        String apiUrl = Prefs.with(app).getAppConfig().getBaseUrl();
        Intent error = command(Config.REQUEST_RECENT_POSTS);
        assertEquals(Config.DOWNLOADED_ERROR, error.getAction());
        // The error broadcast carries the failing request's full URL and a non-empty message.
        assertEquals(apiUrl + "posts?count=20", error.getStringExtra("url"));
        assertTrue(error.getStringExtra("message").length() > 0);

        // an error status from the config server and the blog API
        System.setProperty("blog.api.url", server.getSiteUrl() + "missing/");
        assertEquals(Config.DOWNLOADED_ERROR, command(Config.REQUEST_APP_CONFIG).getAction());
        PostTest.pointAt(server.getSiteUrl() + "missing/");
        assertEquals(Config.DOWNLOADED_ERROR, command(Config.REQUEST_CATEGORIES).getAction());
        error = command(Config.REQUEST_RECENT_POSTS);
        assertEquals(Config.DOWNLOADED_ERROR, error.getAction());
        assertEquals(server.getSiteUrl() + "missing/posts?count=20", error.getStringExtra("url"));
    }

    @Test
    public void postsAskedForWhileTheConfigIsFetchedComeFromTheConfiguredApi() throws Exception {
        command(Config.REQUEST_APP_CONFIG);
        // The config is already stored before this change; later config fetches go to a URL that
        // can't be reached.
        System.setProperty("blog.api.url", PostTest.closedApiUrl());
        final int before = broadcasts.size();
        device.run(new Intent(app, ApiService.class).putExtra(Config.REQUEST_TYPE, Config.REQUEST_APP_CONFIG));
        // Sent right after the config command, while that fetch is still running.
        device.run(new Intent(app, ApiService.class).putExtra(Config.REQUEST_TYPE, Config.REQUEST_RECENT_POSTS));
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                // One broadcast for each of the two commands.
                return broadcasts.size() == before + 2;
            }
        });
        // The posts request reached the test server, so it used the base URL already stored, not
        // the address the config command was fetching from.
        assertEquals(1, requestsTo("/v1/posts?count=20"));
    }

    @Test
    public void syncTimerEndsWithItsService() {
        // Held so that no ApiService work runs while the timer's thread is checked.
        device.hold(ApiService.class);
        // Created, started once and destroyed; the wait below passes only when no timer thread is
        // left.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1).destroy();
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return !timerRunning();
            }
        });
    }

    private void push(String... extras) {
        Intent intent = new Intent(app, MyGcmPushReceiver.class);
        // Extras come in key/value pairs; an odd count would go past the array's end on the last
        // key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(MyGcmPushReceiver.class, intent).create().startCommand(0, 1);
    }

    private void appInFront(boolean inFront) {
        // A single process holding only this app's package; its importance alone decides whether
        // NotificationUtils.isAppInBackground returns false or true.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void assertRefreshStarted() {
        // Started services come out in start order: the recent-posts refresh first, then the
        // config fetch.
        assertEquals(Config.REQUEST_RECENT_POSTS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra(Config.REQUEST_TYPE, -1));
        assertEquals(Config.REQUEST_APP_CONFIG, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra(Config.REQUEST_TYPE, -1));
    }

    @Test
    public void refreshPushRefreshesPostsAndConfig() {
        appInFront(false);
        push("flag", "1");
        assertRefreshStarted();
    }

    @Test
    public void newPostPushRefreshesWhenTheAppIsInFront() {
        appInFront(true);
        push("flag", "2", "title", "New post", "message", "Harbour festival", "data", "{\"category\":\"News\",\"postId\":\"13\"}");
        assertRefreshStarted();
        // With the app in front, a new-post push refreshes but posts no notification.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void newPostPushInTheBackgroundNotifiesWithTheBigImageAndOpensThePost() {
        appInFront(false);
        // With the app in the background and an image URL, the big-image id is used; the post id
        // and category in the data JSON become the open intent's extras.
        push("flag", "2", "title", "New post", "message", "Harbour festival", "timestamp", "2026-05-14 11:13:00",
                "image", server.getSiteUrl() + "images/13-large.png", "data", "{\"category\":\"News\",\"postId\":\"13\"}");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Config.NOTIFICATION_ID_BIG_IMAGE);
        assertEquals("New post", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Harbour festival", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PostFullActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("13", open.getStringExtra("postId"));
        assertEquals("News", open.getStringExtra("category"));
    }

    @Test
    public void newPostPushWithoutPostIdOpensTheMainScreenAndABackgroundOneShowsNothing() {
        appInFront(false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("flag", "2", "title", "Kishorim", "message", "New posts to read", "data", "{\"category\":\"News\",\"postId\":null}");
        Notification notification = shadowOf(notifications).getNotification(Config.NOTIFICATION_ID);
        // A null postId makes the notification open MainActivity, and with no image it goes under
        // NOTIFICATION_ID.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        notifications.cancelAll();
        // isBackground set to true suppresses the notification, even with a postId and the app not
        // in front.
        push("flag", "2", "isBackground", "true", "title", "Kishorim", "message", "New posts to read", "data", "{\"category\":\"News\",\"postId\":\"13\"}");
        assertNull(shadowOf(notifications).getNotification(Config.NOTIFICATION_ID));
        assertEquals(0, shadowOf(notifications).size());
    }
}
