// Stand-in for com.google.android.gms.ads.InterstitialAd (AdMob, a live ad service): no network. A
// load completes on the main looper (so a listener set after loadAd hears it) with onAdLoaded; show()
// displays nothing and reports the ad as opened and closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void show() {
        // An ad is shown once; it must be loaded again before the next show.
        if (!loaded) return;
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
