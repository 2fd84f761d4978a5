// Stand-in for com.google.android.gms.ads.AdListener (AdMob, a live ad service): ad events; each does
// nothing unless overridden.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
