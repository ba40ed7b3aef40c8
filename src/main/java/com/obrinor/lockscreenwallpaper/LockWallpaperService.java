/*
 * A foreground service that loads a wallpaper bitmap off the main thread, publishes it as album
 * art on an active media session, and keeps an ongoing notification up. Each start or update
 * broadcast goes through startWallpaperLoad. A URI is decoded at screen size and saved to app
 * storage, which enables LockReceiver if the save succeeds, while no URI reloads the previously
 * saved file. A failed load stops the service, as does a local clear broadcast, and user-present
 * broadcasts show the notification again. onDestroy cancels a pending load, unregisters the
 * receivers and releases the session.
 */
package com.obrinor.lockscreenwallpaper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrinor.lockscreenwallpaper.free.R;

@SuppressLint("Registered")
public class LockWallpaperService extends Service {
    
    /**
     * As an inner class it reaches the service's state, and onPostExecute runs on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadWallpaperTask extends AsyncTask<Void, Void, Bitmap> {
        
        private final Uri uri;
        
        LoadWallpaperTask(Uri uri) {
            this.uri = uri;
        }
        
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap result;
            // A URI is decoded with isLocked true, so it uses the full default config and the lock
            // cache; no URI reloads the saved "wallpaper" file.
            if (uri != null) {
                result = WallpaperBitmaps.loadBitmapFromUri(LockWallpaperService.this, uri, true);
            } else {
                result = WallpaperBitmaps.loadPreviousWallpaper(LockWallpaperService.this);
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap stops the whole service, even if an earlier wallpaper was being shown.
            if (bitmap == null) {
                String failureMessage = "Bitmap failure [" + uri + "]";
                AnalyticsApplication.logException(new Exception(failureMessage));
                stopSelf();
            } else {
                // Only a new image is written to storage; a reload of the saved file is not
                // written again.
                if (uri != null) {
                    new WallpaperBitmaps.SaveWallpaperTask(LockWallpaperService.this, bitmap, true).execute();
                }
                updateMediaSession(bitmap);
                showForegroundNotification();
                Toast.makeText(LockWallpaperService.this, R.string.lock_screen_wallpaper_set, Toast.LENGTH_SHORT)
                        .show();
            }
            // Clears the field so that later cancels do not target a task that has already
            // finished.
            loadTask = null;
        }
    }
    
    /**
     * Handles two local actions. Clear is registered in onStartCommand, and update only once
     * updateMediaSession creates the session, so update broadcasts are ignored until a wallpaper
     * has loaded.
     */
    private final BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            assert (action != null);
            if (action.equalsIgnoreCase(getPackageName() + ".ClearWallpaperIntentAction")) {
                app.trackAction("Wallpaper Clear");
                stopSelf();
            } else if (action.equalsIgnoreCase(getPackageName() + ".update_wallpaper")) {
                // Update broadcasts carry the new image in the "URI" extra; a missing extra
                // reloads the saved file.
                Uri uri = intent.getParcelableExtra("URI");
                startWallpaperLoad(uri);
            }
        }
    };
    
    private final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showForegroundNotification();
        }
    };
    
    /**
     * A process-wide flag that is true between onCreate and onDestroy.
     */
    static boolean isRunning;
    
    private MediaSessionCompat mediaSession;
    private boolean userPresentRegistered;
    private boolean wallpaperReceiverRegistered;
    private LoadWallpaperTask loadTask;
    private AnalyticsApplication app;
    
    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default return keeps the service sticky, so the system may restart it with a null
        // intent, and that reloads the saved file.
        Uri uri;
        if (intent != null) {
            uri = intent.getParcelableExtra("URI");
        } else {
            uri = null;
        }
        AnalyticsApplication.logMessage(
                "BaseService onStartCommand URI [" + uri + "] Intent [" + intent + "], [" + this + "]");
        // Each start begins a new load and cancels any load still pending. The receivers are
        // registered on the first start only, so each broadcast reaches them once.
        startWallpaperLoad(uri);
        if (!userPresentRegistered) {
            registerUserPresentReceiver();
        }
        if (!wallpaperReceiverRegistered) {
            IntentFilter wallpaperFilter = new IntentFilter();
            wallpaperFilter.addAction(getPackageName() + ".ClearWallpaperIntentAction");
            LocalBroadcastManager.getInstance(this).registerReceiver(wallpaperReceiver, wallpaperFilter);
            wallpaperReceiverRegistered = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The application must be AnalyticsApplication; otherwise the error is logged and
            // rethrown, and creation fails.
            app = (AnalyticsApplication) getApplication();
        } catch (ClassCastException e) {
            AnalyticsApplication.logMessage("ClassCastException getApplication [" + getApplication()
                    + "]" + "Expected Class [" + AnalyticsApplication.class + "]");
            AnalyticsApplication.logException(e);
            throw e;
        }
        // Both registration flags start false for each new instance, so the first onStartCommand
        // registers the receivers.
        isRunning = true;
        userPresentRegistered = false;
        wallpaperReceiverRegistered = false;
        AnalyticsApplication.logMessage("BaseService onCreate [" + this + "]");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // A load still pending is cancelled, so it posts no notification and creates no session
        // after the service is gone.
        if (loadTask != null) {
            // cancel(true) also interrupts the decode thread, and a cancelled AsyncTask delivers
            // onCancelled instead of onPostExecute.
            loadTask.cancel(true);
        }
        if (userPresentRegistered) {
            unregisterReceiver(userPresentReceiver);
        }
        if (wallpaperReceiverRegistered) {
            // LocalBroadcastManager removes every filter registered for this receiver, which
            // covers both the clear and the update action.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wallpaperReceiver);
        }
        releaseMediaSession();
        AnalyticsApplication.logMessage("BaseService onDestroy [" + this + "]");
    }
    
    private void startWallpaperLoad(Uri uri) {
        // Cancelling first stops a slower, older load from posting its result over a newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadWallpaperTask(uri);
        loadTask.execute();
    }
    
    private void registerUserPresentReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(userPresentReceiver, filter);
        userPresentRegistered = true;
    }
    
    private void updateMediaSession(Bitmap bitmap) {
        // The session is created on the first successful load and then reused, so later loads only
        // replace its metadata.
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(this, "LockWallpaperService");
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            // The session is marked playing and active so its metadata, with the bitmap as album
            // art, is published.
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f);
            mediaSession.setPlaybackState(stateBuilder.build());
            mediaSession.setActive(true);
            IntentFilter wallpaperFilter = new IntentFilter();
            wallpaperFilter.addAction(getPackageName() + ".update_wallpaper");
            LocalBroadcastManager.getInstance(this).registerReceiver(wallpaperReceiver, wallpaperFilter);
        }
        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
        metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        mediaSession.setMetadata(metaDataBuilder.build());
    }
    
    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }
    
    private void showForegroundNotification() {
        Intent notificationIntent = new Intent(this, LockActivity.class);
        PendingIntent intent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is ongoing, has minimum priority, is hidden on the lock screen, stays
        // on this device and alerts only once; tapping it opens LockActivity.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.lock_screen_wallpaper_set))
                .setContentText(getString(R.string.notification_hint))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_hint))).setLocalOnly(true).setOnlyAlertOnce(true)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET).setPriority(NotificationCompat.PRIORITY_MIN)
                .setColor(ContextCompat.getColor(this, R.color.colorNotification)).setContentIntent(intent).build();
        // The fixed id means each call, after a load or on user-present, replaces the same
        // notification instead of adding a new one.
        startForeground(1234, notification);
    }
}
