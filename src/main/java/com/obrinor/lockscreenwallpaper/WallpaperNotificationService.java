/*
 * Runs as a started foreground service showing an ongoing, minimal notification while a wallpaper
 * is being set, and tapping it opens LockActivity. Binding is refused, and START_NOT_STICKY means
 * the system does not restart the service after killing it.
 */
package com.obrinor.lockscreenwallpaper;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obrinor.lockscreenwallpaper.free.R;

/**
 * Service that shows a notification in the notification bar while a wallpaper is being set
 */

public abstract class WallpaperNotificationService extends Service {

    @Override
    public IBinder onBind(@SuppressWarnings("UnusedParameters")
                          final Intent intent) {
        throw new UnsupportedOperationException("Bind not supported");
    }

    @Override
    public int onStartCommand(final Intent intent,
                              @SuppressWarnings("UnusedParameters")
                              final int flags,
                              @SuppressWarnings("UnusedParameters")
                              final int startId) {

        // FLAG_UPDATE_CURRENT reuses one pending intent for request code 0 and refreshes it on
        // each start.
        final PendingIntent pendingIntent =
            PendingIntent.getActivity(this, 0, new Intent(this, LockActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Posts to the channel the application creates on Android 8.0 and later; secret visibility
        // keeps the notification off the lock screen.
        final Notification notification =
            new NotificationCompat.Builder(this, "ControlWallpaperSet")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setContentTitle(getString(R.string.wallpaper_being_set))
                .setPriority(Notification.PRIORITY_MIN)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setContentIntent(pendingIntent)
                .build();

        // The fixed id 1000 makes repeated starts replace the same notification rather than add
        // new ones.
        startForeground(1000, notification);
        return START_NOT_STICKY;
    }
}
