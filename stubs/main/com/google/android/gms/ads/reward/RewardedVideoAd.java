package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the Google Mobile Ads rewarded video ad: no network here; a load fills on the main
 * thread, and showing the ad plays it through the listener and grants 10 "sets".
 */
public final class RewardedVideoAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    /** Sets the listener; null clears it. */
    public void setRewardedVideoAdListener(final RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad for unitId; the listener hears of it on the main thread. */
    public void loadAd(final String unitId, final AdRequest request) {
        mainHandler.post(() -> {
            loaded = true;
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    /** Whether an ad is ready to show. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Plays the loaded ad through the listener; afterwards it is no longer loaded. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewardedVideoCompleted();
            listener.onRewarded(new RewardItem("sets", 10));
            listener.onRewardedVideoAdClosed();
        }
    }

    /** Resumes for context. */
    public void resume(final Context context) {
    }

    /** Pauses for context. */
    public void pause(final Context context) {
    }

    /** Destroys for context: the loaded ad and the listener are dropped. */
    public void destroy(final Context context) {
        loaded = false;
        listener = null;
    }
}
