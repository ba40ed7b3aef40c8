package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in for the Google Mobile Ads entry point: no network here; it logs the app id and hands
 * out rewarded video ads that fill locally.
 */
public final class MobileAds {
    private MobileAds() {
    }

    /** Initialises ads for appId. */
    public static void initialize(final Context context, final String appId) {
        Log.i("Ads", "Initialised for app id " + appId);
    }

    /** A new rewarded video ad for context. */
    public static RewardedVideoAd getRewardedVideoAdInstance(final Context context) {
        return new RewardedVideoAd();
    }
}
