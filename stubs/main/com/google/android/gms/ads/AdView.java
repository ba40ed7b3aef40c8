package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view: no network here, so a load fills at once with
 * nothing but a light background. A tap on it is reported to the listener as a click.
 */
public class AdView extends View {
    private a_2 listener;

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEEEEEE);
        setOnClickListener(view -> {
            if (listener != null) {
                listener.b();
            }
        });
    }

    public void setAdListener(final a_2 listener) {
        this.listener = listener;
    }

    /** Loads the banner for request. */
    public void a(final c_2 request) {
    }

    /** Resumes the banner. */
    public void a() {
    }

    /** Pauses the banner. */
    public void b() {
    }

    /** Destroys the banner. */
    public void c() {
    }
}
