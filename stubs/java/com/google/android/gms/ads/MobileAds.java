// Stand-in for com.google.android.gms.ads.MobileAds (AdMob, a live ad service): no network, so there
// is nothing to initialise.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        // No ad server to reach on this host: InterstitialAd works without set-up.
    }
}
