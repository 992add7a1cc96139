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

    // the stand-in ad network's answer to a request: loaded, or failed with no fill
    void answer(boolean loaded) {
        if (loaded) {
            onAdLoaded();
        } else {
            onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }
}
