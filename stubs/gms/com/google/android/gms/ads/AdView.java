/*
 * Stand-in for Google Mobile Ads' banner AdView (no ad network is reachable here): an empty view
 * whose loadAd answers its listener half a second later on the main looper, as the real one
 * answers later: loaded when an ad unit id is set, failed (no fill) otherwise.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    // the time the stand-in ad network takes to answer
    static final long ANSWER_DELAY_MILLIS = 500;

    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    // the stand-in's view is empty whatever its size
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.answer(!TextUtils.isEmpty(adUnitId));
                }
            }
        }, ANSWER_DELAY_MILLIS);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
