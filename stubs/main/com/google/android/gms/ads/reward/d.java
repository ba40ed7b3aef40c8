package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Google Mobile Ads rewarded video listener.
 */
public interface d {
    /** The ad loaded. */
    void u_();

    /** The ad opened. */
    void b();

    /** The video started. */
    void c();

    /** The video completed. */
    void w_();

    /** The user earned item. */
    void a(b_2 item);

    /** The ad closed. */
    void v_();

    /** The user left the app from the ad. */
    void e();

    /** The ad failed to load with errorCode. */
    void a(int errorCode);
}
