package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Google Mobile Ads rewarded video listener.
 */
public interface RewardedVideoAdListener {
    /** The ad loaded. */
    void onRewardedVideoAdLoaded();

    /** The ad opened. */
    void onRewardedVideoAdOpened();

    /** The video started. */
    void onRewardedVideoStarted();

    /** The video completed. */
    void onRewardedVideoCompleted();

    /** The user earned item. */
    void onRewarded(RewardItem item);

    /** The ad closed. */
    void onRewardedVideoAdClosed();

    /** The user left the app from the ad. */
    void onRewardedVideoAdLeftApplication();

    /** The ad failed to load with errorCode. */
    void onRewardedVideoAdFailedToLoad(int errorCode);
}
