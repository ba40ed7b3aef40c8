/*
 * Owns one banner view inflated into a caller-supplied container and forwards load and lifecycle
 * calls to it. Each forwarded call ignores a runtime error whose cause message mentions the system
 * WebView package and rethrows any other, so a WebView that is absent or being updated does not
 * end the screen.
 */
package com.obrinor.lockscreenwallpaper;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obrinor.lockscreenwallpaper.free.R;

class BannerAdController {

    private AdView adView;

    BannerAdController(final Context context, final ViewGroup container) {
        // With attachToRoot true the inflater returns the container itself, so the lookup below
        // searches the whole container for the banner; inflation uses the application context.
        final View root =
            LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.adview_layout, container, true);
        adView = root.findViewById(R.id.adView);
    }

    void setListener(final AdListener listener) {
        adView.setAdListener(listener);
    }

    void loadAd(final Context context) {
        final AdRequest adRequest =
            new AdRequest.Builder()
                .build();
        try {
            adView.loadAd(adRequest);
        } catch (final AndroidRuntimeException exception) {
            // ignore failures caused by a missing or updating WebView
            final Throwable cause = exception.getCause();
            // Rethrows when there is no cause or its message lacks that package name; only this
            // one failure shape is swallowed, and the same check repeats in the methods below.
            if (cause == null || !cause.getMessage().contains("com.android.webview")) {
                throw exception;
            }
        }
    }

    void resume() {
        try {
            adView.resume();
        } catch (final AndroidRuntimeException exception) {
            final Throwable cause = exception.getCause();
            if (cause == null || !cause.getMessage().contains("com.android.webview")) {
                throw exception;
            }
        }
    }

    void pause() {
        try {
            adView.pause();
        } catch (final AndroidRuntimeException exception) {
            final Throwable cause = exception.getCause();
            if (cause == null || !cause.getMessage().contains("com.android.webview")) {
                throw exception;
            }
        }
    }

    void destroy() {
        ((ViewGroup) adView.getParent()).removeAllViews();
        try {
            adView.destroy();
        } catch (final AndroidRuntimeException exception) {
            final Throwable cause = exception.getCause();
            if (cause == null || !cause.getMessage().contains("com.android.webview")) {
                throw exception;
            }
        }
    }
}
