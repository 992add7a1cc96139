package com.cybeto.blog;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import com.cybeto.blog.activity.MainActivity;
import com.cybeto.blog.activity.NetworkErrorActivity;
import com.cybeto.blog.activity.SplashActivity;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.fragment.PostListFragment;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.helper.ViewUtils;
import com.cybeto.blog.network.model.AppConfig;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// first and later start, ads and the update check
public class StartTest extends AppTestCase {

    @Test
    public void firstStartStoresConfigPostsAndCategoriesThenOpensHome() {
        MainActivity main = firstStart();

        assertEquals(server.getApiUrl(), Prefs.with(main).getAppConfig().getBaseUrl());
        assertTrue(DatabaseHandler.getInstance(main).canRunOffline());
        assertEquals(1, requestsTo("/v1/config?package=com.cybeto.kishorim"));
        assertEquals(1, requestsTo("/v1/posts?count=20"));
        assertEquals(1, requestsTo("/v1/categories"));
        runUntilShowing(main, "Photo editing");
        assertEquals(Arrays.asList(SplashActivity.class, MainActivity.class), device.getOpened());
    }

    @Test
    public void laterStartOpensHomeAtOnceUntilThePostsRequestTimesOut() {
        firstStart();
        device.launch();
        device.runUntilShown(MainActivity.class);
        assertEquals(1, requestsTo("/v1/posts?count=20"));
        assertEquals(1, requestsTo("/v1/categories"));

        Prefs.with(RuntimeEnvironment.getApplication()).setPostLastRequestTime(System.currentTimeMillis() / 1000 - Config.ARTICLES_REQUEST_TIMEOUT);
        device.launch();
        device.runUntilShown(MainActivity.class);
        assertEquals(2, requestsTo("/v1/posts?count=20"));
        assertEquals(2, requestsTo("/v1/categories"));
    }

    @Test
    public void unreachableServerOpensNetworkErrorWhoseRetryGoesBackToSplash() throws Exception {
        System.setProperty("blog.api.url", PostTest.closedApiUrl());

        device.launch();
        NetworkErrorActivity error = device.runUntilShown(NetworkErrorActivity.class);
        error.findViewById(R.id.btn_retry).performClick();
        device.runUntilShown(SplashActivity.class);
    }

    @Test
    public void configOfAnUnknownPackageIsRefused() {
        server.setKnownPackage("com.example.other");
        device.launch();
        device.runUntilShown(NetworkErrorActivity.class);
        assertEquals(null, Prefs.with(RuntimeEnvironment.getApplication()).getAppConfig());
    }

    @Test
    public void bannerLoadsIntoItsContainerAndTheListPaddingFollowsIt() {
        final MainActivity main = firstStart();
        RelativeLayout container = (RelativeLayout) main.findViewById(R.id.ad_view);
        assertTrue(container.getChildAt(0) instanceof AdView);
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return Prefs.with(main).isAdLoaded();
            }
        });

        // the list that registered last is the ad manager's listener
        PostListFragment listener = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PostListFragment) {
                listener = (PostListFragment) fragment;
            }
        }
        RecyclerView list = (RecyclerView) listener.getView().findViewById(R.id.recycler_view);
        assertEquals(ViewUtils.dpToPx(60), list.getPaddingBottom());
        listener.adClosed();
        assertEquals(0, list.getPaddingBottom());
    }

    @Test
    public void bannerWithoutAdUnitFailsAndLeavesNoPadding() {
        final Context app = RuntimeEnvironment.getApplication();
        Prefs.with(app).setAppConfig(new Gson().fromJson("{\"base_url\":\"" + server.getApiUrl()
                + "\",\"css\":\"\",\"admob\":{\"banner_id\":\"\"}}", AppConfig.class));
        Prefs.with(app).setAdLoaded(true);
        device.open(new Intent(app, MainActivity.class));
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return !Prefs.with(app).isAdLoaded();
            }
        });
    }

    @Test
    public void updateCheckTellsOfANewVersionAndWaitsItsInterval() {
        firstStart();
        Context app = RuntimeEnvironment.getApplication();
        Prefs.with(app).setUpdateCheckRequestTime(System.currentTimeMillis() / 1000 - Config.INTERSTITIAL_UPDATE_CHECK);
        int checks = requestsTo("/v1/check_update?version_code=1");
        MainActivity main = (MainActivity) device.open(new Intent(app, MainActivity.class));
        runUntilShowing(main, "Version 1.1 is available");
        assertEquals(checks + 1, requestsTo("/v1/check_update?version_code=1"));

        device.open(new Intent(app, MainActivity.class));
        device.step();
        assertEquals(checks + 1, requestsTo("/v1/check_update"));
    }
}
