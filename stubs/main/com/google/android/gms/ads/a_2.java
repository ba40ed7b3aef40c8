package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads ad listener: every callback does nothing unless overridden.
 */
public abstract class a_2 {
    /** The ad failed to load with errorCode. */
    public void a(final int errorCode) {
    }

    /** The ad was clicked. */
    public void b() {
    }

    /** The ad was closed. */
    public void c() {
    }
}
