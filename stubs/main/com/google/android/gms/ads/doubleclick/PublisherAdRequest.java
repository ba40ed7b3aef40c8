package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for the Google Mobile Ads interstitial request: carries nothing, since there is no ad
 * server to target.
 */
public final class PublisherAdRequest {
    PublisherAdRequest() {
    }

    /** Builds an interstitial request. */
    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
