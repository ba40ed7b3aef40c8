package com.google.android.gms.ads.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.a_2;

/**
 * Stand-in for the Google Mobile Ads interstitial ad: no network here; a load fills on the main
 * thread, and showing the ad closes it right away through the listener.
 */
public final class f {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private a_2 listener;
    private boolean loading;
    private boolean loaded;

    public f(final Context context) {
    }

    /** Sets the ad unit id; no ad server here to send it to. */
    public void a(final String unitId) {
    }

    /** Loads an ad for request; it is loaded once the main thread runs the fill. */
    public void a(final d request) {
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            loaded = true;
        });
    }

    /** Whether a load is in progress. */
    public boolean b() {
        return loading;
    }

    /** Whether an ad is ready to show. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad: it is closed and no longer loaded. */
    public void c() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.c();
        }
    }

    /** Sets the listener; null clears it. */
    public void a(final a_2 listener) {
        this.listener = listener;
    }
}
