/*
 * Drives the lock-screen wallpaper flow under Robolectric: picking an image, setting it through
 * WallpaperManager or, where that is unsupported, through LockService, clearing it, the monthly
 * set quota and the boot receiver. Each test calls the activity's click handlers directly. It then
 * reads the outcome from shadows: started and stopped service intents, the latest dialog and
 * toast, the recorded lock bitmap, and the activity's private preferences. Checks placed before
 * and after idle() separate what happens at once from what waits for queued work, as the progress
 * dialog shows.
 */
package com.obrinor.lockscreenwallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrinor.lockscreenwallpaper.free.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SetWallpaperTest extends HostCase {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Always picks the same 800 by 1200 image, so a later test can compare its URI with the extra
     * on the service intent.
     */
    private static void pick(final LockActivity activity) throws Exception {
        pick(activity, png("a.png", 800, 1200));
    }

    private static boolean enabled(final Activity activity, final int id) {
        return activity.findViewById(id).isEnabled();
    }

    /**
     * getPreferences gives the activity's own preference file, where the quota keys "set_count"
     * and "reset_date" live.
     */
    private static SharedPreferences prefs(final Activity activity) {
        return activity.getPreferences(Activity.MODE_PRIVATE);
    }

    /**
     * Null when the service never called startForeground, which the pending-load case relies on.
     */
    private static Notification foreground(final Service service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void setsLockScreenWallpaper() throws Exception {
        LockActivity activity = launch();
        pick(activity);
        final Rect sel = preview(activity).getSelectedRect();
        final Rect all = preview(activity).getEntireRect();
        activity.onSetLockScreenWallpaper(null);
        // WallpaperManager is supported here, so the foreground LockNService is started rather
        // than LockService.
        assertEquals(LockNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        final Bitmap lock = wallpapers().getLockBitmap();
        final int w = lock.getWidth(), h = lock.getHeight();
        // The preview selection is scaled to bitmap pixels, multiplying before dividing so integer
        // division loses little. For example, with an entire rect 400 wide and a bitmap 800 wide,
        // a selection left of 100 maps to 100 × 800 / 400 = 200.
        assertEquals(new Rect(sel.left * w / all.width(), sel.top * h / all.height(),
            sel.right * w / all.width(), sel.bottom * h / all.height()), wallpapers().getLockCropHint());
        // The set also saves the image to the app file "wallpaper"; 0xFF 0xD8 is the JPEG
        // start-of-image marker.
        try (FileInputStream saved = new FileInputStream(app.getFileStreamPath("wallpaper"))) {
            assertEquals(0xFF, saved.read());
            assertEquals(0xD8, saved.read());
        }
        assertEquals(text(R.string.lock_screen_wallpaper_set), toast());
        assertEquals(LockNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // One set out of a quota of 255 leaves 255 − 1 = 254, as the remaining count shows.
        assertEquals(1, prefs(activity).getInt("set_count", 0));
        assertEquals(text(R.string.remaining_wallpaper_sets, 254),
            ((TextView) activity.findViewById(R.id.remaining_count_view)).getText().toString());
        assertFalse(enabled(activity, R.id.set_wallpaper_button));
        assertTrue(enabled(activity, R.id.dismiss_button));

        // LockNService started on its own posts an ongoing notification on the
        // "ControlWallpaperSet" channel.
        final Notification note = foreground(Robolectric.buildService(LockNService.class).create().startCommand(0, 1).get());
        assertEquals(text(R.string.wallpaper_being_set), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ControlWallpaperSet", note.getChannelId());
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // A new launch shows the saved wallpaper; setting again uses it.
        WallpaperManager.getInstance(app).clear(WallpaperManager.FLAG_LOCK);
        activity = launch();
        assertEquals(Boolean.FALSE, preview(activity).getTag());
        activity.onSetLockScreenWallpaper(null);
        idle();
        assertNotNull(wallpapers().getLockBitmap());
        assertEquals(text(R.string.lock_screen_wallpaper_set), toast());
        // The set made from the saved image counts toward the quota too.
        assertEquals(2, prefs(activity).getInt("set_count", 0));
    }

    @Test
    public void rejectsMissingImageAndEmptySelection() throws Exception {
        final LockActivity activity = launch();
        activity.onSetLockScreenWallpaper(null);
        assertEquals(text(R.string.pick_an_image), toast());
        pick(activity);
        final ImageView view = preview(activity);
        // All three events share one timestamp. The drag runs straight down from (50, 40) to (50,
        // 120), so the selection has zero width and must be rejected.
        final long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 120, 0));
        activity.onSetLockScreenWallpaper(null);
        idle();
        assertEquals(text(R.string.pick_a_valid_selection), toast());
        assertNull(wallpapers().getLockBitmap());
        // A rejected set starts no service and leaves the count at its default 0.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, prefs(activity).getInt("set_count", 0));
    }

    @Test
    public void setsThroughServiceWhereWallpaperManagerCannot() throws Exception {
        // With wallpaper unsupported, the activity falls back to LockService and passes the picked
        // image as the "URI" extra.
        wallpapers().setIsWallpaperSupported(false);
        final LockActivity activity = launch();
        pick(activity);
        activity.onSetLockScreenWallpaper(null);
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), started.getComponent().getClassName());
        assertEquals(png("a.png", 800, 1200), started.getParcelableExtra("URI"));
        final ServiceController<LockService> controller =
            Robolectric.buildService(LockService.class, started).create().startCommand(0, 1);
        idle();
        final LockService service = controller.get();
        final Notification note = foreground(service);
        assertEquals(text(R.string.lock_screen_wallpaper_set), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text(R.string.notification_hint), note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(text(R.string.lock_screen_wallpaper_set), toast());
        final MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());

        // Running: a second set updates the service instead of starting it.
        ShadowToast.reset();
        // Toasts were reset just above, so the toast checked below can only come from this second
        // set.
        activity.onSetLockScreenWallpaper(null);
        idle();
        // The first start was already taken at the earlier check, so null here means no new start.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(text(R.string.lock_screen_wallpaper_set), toast());

        // Pre-N clear: the broadcast stops the service.
        activity.onDismissLockScreenWallpaper(null);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(text(R.string.lock_screen_wallpaper_cleared), toast());

        // Stopped while its load is pending: the load is dropped, nothing is posted or kept.
        final ServiceController<LockService> pending = Robolectric.buildService(LockService.class).create();
        // onStartCommand is called directly and destroy follows before any idle(), so the queued
        // load can only run after the service is gone.
        pending.get().onStartCommand(started, 0, 1);
        final LockService stopped = pending.destroy().get();
        assertNull(foreground(stopped));
        assertNull(ReflectionHelpers.getField(stopped, "mediaSession"));
    }

    @Test
    public void blockedNotificationsLeadToSettings() throws Exception {
        wallpapers().setIsWallpaperSupported(false);
        // With notifications blocked, the service path is refused: a dialog appears and no service
        // starts.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        final LockActivity activity = launch();
        pick(activity);
        activity.onSetLockScreenWallpaper(null);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.notification_blocked_detailed_message), message(dialog));
        assertNull(shadowOf(app).getNextStartedService());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted(activity).getAction());
    }

    @Test
    public void clearsLockScreenWallpaper() throws Exception {
        final LockActivity activity = launch();
        pick(activity);
        activity.onSetLockScreenWallpaper(null);
        idle();
        assertNotNull(wallpapers().getLockBitmap());
        activity.onDismissLockScreenWallpaper(null);
        // Checked with no idle(), so clearing takes effect at once, unlike setting.
        assertNull(wallpapers().getLockBitmap());
        assertEquals(text(R.string.lock_screen_wallpaper_cleared), toast());
        assertTrue(enabled(activity, R.id.set_wallpaper_button));
        assertFalse(enabled(activity, R.id.dismiss_button));
    }

    @Test
    public void monthlyQuota() throws Exception {
        // The controller lets each pause and resume rerun the quota reset check below.
        final ActivityController<LockActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        final LockActivity activity = controller.get();
        final SharedPreferences prefs = prefs(activity);
        prefs.edit().putInt("set_count", 255).commit();
        pick(activity);
        activity.onSetLockScreenWallpaper(null);
        idle();
        assertEquals(text(R.string.set_wallpaper_not_allowed, 255), toast());
        assertNull(wallpapers().getLockBitmap());
        assertNull(shadowOf(app).getNextStartedService());

        final long now = System.currentTimeMillis();
        // Neither a reset date one day in the future nor one 31 days minus a minute old clears the
        // count.
        for (final long age : new long[] {-DAY, 31 * DAY - 60_000}) {
            prefs.edit().putLong("reset_date", now - age).commit();
            controller.pause().resume();
            assertEquals(255, prefs.getInt("set_count", 0));
        }
        // At 31 × DAY = 2,678,400,000 ms old, the count resets. The default of −1 makes a missing
        // key fail rather than pass as 0.
        prefs.edit().putLong("reset_date", now - 31 * DAY).commit();
        controller.pause().resume();
        assertEquals(0, prefs.getInt("set_count", -1));
        activity.onSetLockScreenWallpaper(null);
        idle();
        assertNotNull(wallpapers().getLockBitmap());
    }

    @Test
    public void bootDisablesReceiverUntilNextSave() throws Exception {
        final ComponentName receiver = new ComponentName(app, LockReceiver.class);
        // setPackage limits the boot broadcast to this app, where it disables LockReceiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.getPackageManager().getComponentEnabledSetting(receiver));
        // Saving a wallpaper through the task enables the receiver again.
        new WallpaperBitmaps.SaveWallpaperTask(app, Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888), true).execute();
        idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.getPackageManager().getComponentEnabledSetting(receiver));
        // Started with no URI extra, the service still reaches the "set" notification and toast,
        // so it works from the saved file.
        final LockService service = Robolectric.buildService(LockService.class).create().startCommand(0, 1).get();
        idle();
        assertEquals(text(R.string.lock_screen_wallpaper_set), foreground(service).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text(R.string.lock_screen_wallpaper_set), toast());

        // The reload closes the saved file's stream.
        final boolean[] closed = {false};
        // Wraps the app so that any stream from openFileInput records its close. The flag is set
        // only if loadPreviousWallpaper opens the file this way and closes the stream.
        final Context context = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(final String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public void close() throws IOException {
                        closed[0] = true;
                        super.close();
                    }
                };
            }
        };
        assertNotNull(WallpaperBitmaps.loadPreviousWallpaper(context));
        assertTrue(closed[0]);
    }
}
