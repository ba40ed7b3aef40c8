package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads ad listener: every callback does nothing unless overridden.
 */
public abstract class AdListener {
    /** The ad failed to load with errorCode. */
    public void onAdFailedToLoad(final int errorCode) {
    }

    /** The ad was clicked. */
    public void onAdClicked() {
    }

    /** The ad was closed. */
    public void onAdClosed() {
    }
}
