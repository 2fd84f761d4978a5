// Stand-in for com.google.android.gms.ads.AdRequest (AdMob, a live ad service): an ad request with no
// targeting.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
