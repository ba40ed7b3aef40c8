package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for the Google Mobile Ads interstitial ad: no network here; a load fills on the main
 * thread, and showing the ad closes it right away through the listener.
 */
public final class PublisherInterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public PublisherInterstitialAd(final Context context) {
    }

    /** Sets the ad unit id; no ad server here to send it to. */
    public void setAdUnitId(final String unitId) {
    }

    /** Loads an ad for request; it is loaded once the main thread runs the fill. */
    public void loadAd(final PublisherAdRequest request) {
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            loaded = true;
        });
    }

    /** Whether a load is in progress. */
    public boolean isLoading() {
        return loading;
    }

    /** Whether an ad is ready to show. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad: it is closed and no longer loaded. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    /** Sets the listener; null clears it. */
    public void setAdListener(final AdListener listener) {
        this.listener = listener;
    }
}
