package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads ad request: carries nothing, since there is no ad server
 * to target.
 */
public final class AdRequest {
    AdRequest() {
    }

    /** Builds an ad request. */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
