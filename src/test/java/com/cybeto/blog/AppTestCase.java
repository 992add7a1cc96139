package com.cybeto.blog;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybeto.blog.activity.MainActivity;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.network.rest.ApiClient;
import com.cybeto.blog.service.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import blogapi.BlogApiServer;
import host.Device;

// the app against the stand-in blog API, on a new device for each test
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Static, so one server is started per JVM and shared by all tests. requestsBefore marks where
     * the current test's requests begin.
     */
    protected static BlogApiServer server;
    protected Device device;
    private int requestsBefore;

    @Before
    public void setUpDevice() throws Exception {
        if (server == null) {
            server = new BlogApiServer().start();
        }
        server.setKnownPackage("com.cybeto.kishorim");
        requestsBefore = server.getRequests().size();
        System.setProperty("blog.api.url", server.getApiUrl());
        // a new process: none of the app's singletons are left from an earlier test
        setStatic(Prefs.class, "instance", null);
        // The old database is closed before its singleton is dropped, so each test opens its own.
        if (getStatic(DatabaseHandler.class, "singleton") != null) {
            ((DatabaseHandler) getStatic(DatabaseHandler.class, "singleton")).close();
        }
        setStatic(DatabaseHandler.class, "singleton", null);
        setStatic(MyApplication.class, "adManager", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // SnackbarManager is not public, so it is looked up by name. Clearing it drops any
        // snackbar queued by an earlier test.
        setStatic(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
        // the update check was just made, so a start shows no snackbar: one shown while another is up
        // waits for it held only weakly, and may be collected before its turn
        Prefs.with(RuntimeEnvironment.getApplication()).setUpdateCheckRequestTime(System.currentTimeMillis() / 1000);
        ApiClient.resetApiClient();
        device = new Device();
        device.hold(SyncService.class);
    }

    @After
    public void stopSync() {
        // The timer is cancelled after each test so that its thread does not outlive the test.
        if (SyncService.timer != null) {
            SyncService.timer.cancel();
        }
    }

    /**
     * Reads a private static field. A renamed field makes setup fail with NoSuchFieldException.
     */
    private static Object getStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // the first start as its user makes it: the launcher opens the splash, which opens the home screen
    protected MainActivity firstStart() {
        device.launch();
        return device.runUntilShown(MainActivity.class);
    }

    protected int requestsTo(String prefix) {
        int n = 0;
        List<String> requests = server.getRequests();
        // Only requests made since this test's setup are counted. The match is by prefix, so extra
        // query parameters after the prefix still match.
        for (String request : requests.subList(requestsBefore, requests.size())) {
            if (request.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    // the texts shown in a view's hierarchy, in order
    // the rows of the app's content provider that the selection picks
    protected static int count(Uri uri, String selection) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
        // A null selection counts every row.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // TextView subclasses such as buttons count too. isShown requires every ancestor to be
        // visible as well.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    protected void runUntilShowing(final Activity activity, final String text) {
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return texts(activity).contains(text);
            }
        });
    }
}
