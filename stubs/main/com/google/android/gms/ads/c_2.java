package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads ad request: carries nothing, since there is no ad server
 * to target.
 */
public final class c_2 {
    c_2() {
    }

    /** Builds an ad request. */
    public static final class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
