/*
 * Stand-in for Google Mobile Ads' AdListener (the ad SDK is not served here): the callbacks an
 * ad answers with, all empty.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }
}
