/*
 * Wraps a Google Mobile Ads banner and interstitial, taking both ad unit ids from the AppConfig
 * stored in Prefs. The constructor builds the ad objects once. loadBannerAd then moves the banner
 * into a given container and requests an ad, while showInterstitial requests an interstitial and
 * shows it as soon as it loads. Ad events go to an optional AdManagerListener, and interstitial
 * events record the current time in seconds through Prefs.setInterstitialTime. The pause, resume
 * and destroy methods pass lifecycle calls on to the banner when it exists.
 */
package com.cybeto.blog.helper;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.network.model.AppConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {
    /**
     * Both ad objects stay null when no valid AdMob config was stored at construction; the
     * lifecycle methods check for this before touching the banner.
     */
    AdView mAdView;
    InterstitialAd mInterstitialAd;

    private String testDeviceId = "YOUR_TEST_DEVICE_ID";

    /**
     * Optional; every callback checks it for null, so it may be left unset.
     */
    private AdManagerListener adManagerListener;

    public void setAdManagerListener(AdManagerListener adManagerListener) {
        this.adManagerListener = adManagerListener;
    }

    public AdManager() {
        initAdMob();
    }

    /**
     * Uses the application context, so the ad objects are not tied to any activity. Unit ids are
     * set only when the banner id is non-empty; otherwise the objects exist without ids.
     */
    public void initAdMob() {
        AppConfig config = Prefs.with(MyApplication.getInstance().getApplicationContext()).getAppConfig();
        if (config != null && config.isValid() && config.getAdMob() != null) {
            mInterstitialAd = new InterstitialAd(MyApplication.getInstance().getApplicationContext());
            mAdView = new AdView(MyApplication.getInstance().getApplicationContext());
            mAdView.setAdSize(AdSize.BANNER);
            if (config.getAdMob() != null && !TextUtils.isEmpty(config.getAdMob().getBannerId())) {
                mAdView.setAdUnitId(config.getAdMob().getBannerId());
                mInterstitialAd.setAdUnitId(config.getAdMob().getInterstitialId());
            }
        }
    }

    /**
     * Detaches the banner from any current parent first, since a view can have only one parent. It
     * then adds the banner to the container only if that is a RelativeLayout or LinearLayout;
     * other container types get nothing. Exceptions are printed and swallowed.
     */
    private void placeAdInContainer(View view) {
        if (mAdView != null) {
            try {
                if (mAdView.getParent() != null) {
                    ((ViewGroup) mAdView.getParent()).removeView(mAdView);
                }
                if (view instanceof RelativeLayout) {
                    ((ViewGroup) view.getParent()).removeView(mAdView);
                    ((RelativeLayout) view).addView(mAdView);
                }
                if (view instanceof LinearLayout) {
                    ((ViewGroup) view.getParent()).removeView(mAdView);
                    ((LinearLayout) view).addView(mAdView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadBannerAd(final View view) {
        placeAdInContainer(view);
        AdRequest adRequest = new AdRequest.Builder().build();
        try {
            mAdView.loadAd(adRequest);
            // Banner callbacks map onto the listener for load success, close and failure; opening
            // and leaving the app go only to the base class.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (adManagerListener != null) {
                        adManagerListener.adLoaded();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (adManagerListener != null) {
                        adManagerListener.adClosed();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (adManagerListener != null) {
                        adManagerListener.adFailed();
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
        } catch (Exception e) {
            // Any exception from loading is printed and reported as a failure, so the listener
            // hears adFailed either from here or from onAdFailedToLoad.
            e.printStackTrace();
            if (adManagerListener != null) {
                adManagerListener.adFailed();
            }
        }
    }

    public void destroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Requests a fresh interstitial on every call and shows it from onAdLoaded, so the ad appears
     * only after the request completes.
     */
    public void showInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        try {
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // isLoaded is checked again before show. The stored time is in seconds since
                    // the epoch and is refreshed on open, close and leaving the app, so it ends up
                    // marking the latest interstitial event.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        Prefs.with(MyApplication.getInstance().getApplicationContext()).setInterstitialTime(System.currentTimeMillis() / 1000);
                    }
                    if (adManagerListener != null) {
                        adManagerListener.adLoaded();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Prefs.with(MyApplication.getInstance().getApplicationContext()).setInterstitialTime(System.currentTimeMillis() / 1000);
                    if (adManagerListener != null) {
                        adManagerListener.adClosed();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (adManagerListener != null) {
                        adManagerListener.adFailed();
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Prefs.with(MyApplication.getInstance().getApplicationContext()).setInterstitialTime(System.currentTimeMillis() / 1000);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Prefs.with(MyApplication.getInstance().getApplicationContext()).setInterstitialTime(System.currentTimeMillis() / 1000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (adManagerListener != null) {
                adManagerListener.adFailed();
            }
        }
    }

    private AdRequest getTestAd() {
        return new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(testDeviceId)
                .build();
    }

    /**
     * Banner and interstitial both call these same methods, so a listener cannot tell which ad
     * raised an event.
     */
    public interface AdManagerListener {
        void adLoaded();
        void adClosed();
        void adFailed();
    }

}
