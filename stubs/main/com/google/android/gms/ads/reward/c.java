package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.c_2;

/**
 * Stand-in for the Google Mobile Ads rewarded video ad: no network here; a load fills on the main
 * thread, and showing the ad plays it through the listener and grants 10 "sets".
 */
public final class c {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private d listener;
    private boolean loaded;

    /** Sets the listener; null clears it. */
    public void a(final d listener) {
        this.listener = listener;
    }

    /** Loads an ad for unitId; the listener hears of it on the main thread. */
    public void a(final String unitId, final c_2 request) {
        mainHandler.post(() -> {
            loaded = true;
            if (listener != null) {
                listener.u_();
            }
        });
    }

    /** Whether an ad is ready to show. */
    public boolean a() {
        return loaded;
    }

    /** Plays the loaded ad through the listener; afterwards it is no longer loaded. */
    public void b() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.b();
            listener.c();
            listener.w_();
            listener.a(new b_2("sets", 10));
            listener.v_();
        }
    }

    /** Resumes for context. */
    public void b(final Context context) {
    }

    /** Pauses for context. */
    public void a(final Context context) {
    }

    /** Destroys for context: the loaded ad and the listener are dropped. */
    public void c(final Context context) {
        loaded = false;
        listener = null;
    }
}
