/*
 * Sets up crash reporting and the notification channel when the process starts, and sends
 * analytics events and screen views through one lazily created tracker. Actions named in a fixed
 * list are dropped before sending, so callers can report them freely without producing hits. The
 * crash logging helpers are static and need no application instance.
 */
package com.obrinor.lockscreenwallpaper;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obrinor.lockscreenwallpaper.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Application holding the global analytics tracker
 */

@SuppressLint("Registered")
public class AnalyticsApplication extends Application {

    /**
     * Filled once at class load and never changed afterwards; a name must match exactly, case
     * included, to be suppressed, and the lookup scans all 13 entries.
     */
    private static final List<String> untrackedActions = new ArrayList<>();
    static {
        untrackedActions.add("Pick Wallpaper Image");
        untrackedActions.add("Back press to finish Activity");
        untrackedActions.add("Wallpaper Set");
        untrackedActions.add("Wallpaper Update");
        untrackedActions.add("Wallpaper Clear");
        untrackedActions.add("Image Pick Failed");
        untrackedActions.add("Image Pick Canceled");

        untrackedActions.add("App Invite Canceled");
        untrackedActions.add("App Invite Failed");
        untrackedActions.add("App Invite Warning Contacts Retry");
        untrackedActions.add("App Invite Warning Contacts Cancel");
        untrackedActions.add("App Invite Warning Sign in Retry");
        untrackedActions.add("App Invite Warning Sign in Cancel");
    }

    static void logException(final Throwable t) {
        // Crash reporting
        Crashlytics.logException(t);
    }

    static void logMessage(final String msg) {
        Crashlytics.log(msg);
    }

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // skip app initialization in this process
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        // Reached only outside the leak analyzer process, so crash reporting and the notification
        // channel below are skipped there too.
        com.squareup.leakcanary.LeakCanary.install(this);

        a.a.a.a.c.a(this, new Crashlytics());

        // Create notification channel for Android Oreo
        createNotificationChannel();
    }

    /**
     * Synchronized so concurrent first calls create a single tracker; every later call returns
     * that same one.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    void trackAction(final String name) {
        // A filtered action sends no hit and does not trigger creation of the tracker.
        if (!untrackedActions.contains(name)) {
            getTracker().send(
                new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(name)
                    .build());
        }
    }

    void trackActionWithValue(final String name, final long value) {
        if (!untrackedActions.contains(name)) {
            getTracker().send(
                new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(name)
                    .setValue(value)
                    .build());
        }
    }

    void trackScreen(final String name) {
        // The screen name stays set on the shared tracker, so later hits sent through it carry
        // this name until another screen is tracked.
        getTracker().setScreenName(name);
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            final CharSequence name = getString(R.string.channel_name);
            // The id must match the channel WallpaperNotificationService posts to; low importance
            // keeps that ongoing notification silent.
            final NotificationChannel notificationChannel = new NotificationChannel("ControlWallpaperSet", name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.channel_desc));
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
