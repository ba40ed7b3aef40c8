package com.google.android.gms.ads.a;

/**
 * Stand-in for the Google Mobile Ads interstitial request: carries nothing, since there is no ad
 * server to target.
 */
public final class d {
    d() {
    }

    /** Builds an interstitial request. */
    public static final class a_2 {
        public d a() {
            return new d();
        }
    }
}
