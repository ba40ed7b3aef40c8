package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view: no network here, so a load fills at once with
 * nothing but a light background. A tap on it is reported to the listener as a click.
 */
public class AdView extends View {
    private AdListener listener;

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEEEEEE);
        setOnClickListener(view -> {
            if (listener != null) {
                listener.onAdClicked();
            }
        });
    }

    public void setAdListener(final AdListener listener) {
        this.listener = listener;
    }

    /** Loads the banner for request. */
    public void loadAd(final AdRequest request) {
    }

    /** Resumes the banner. */
    public void resume() {
    }

    /** Pauses the banner. */
    public void pause() {
    }

    /** Destroys the banner. */
    public void destroy() {
    }
}
