/*
 * Checks what the user and the app's reporting see from start-up onward. This covers the
 * notification channel and crash reporting created with the application, the main screen's first
 * state, and a saved wallpaper. It also covers dialogs across activity recreation and the
 * analytics and crash-log output. Output is read back through the host's log tags: Analytics for
 * hits and Crashlytics for crash reporting. ID is the prefix each expected Analytics line starts
 * with.
 */
package com.obrinor.lockscreenwallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrinor.lockscreenwallpaper.free.R;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class ScreenTest extends HostCase {
    private static final String ID = "[UA-00000000-1] screen=";

    @Test
    public void appStartCreatesChannelAndStartsCrashReporting() {
        assertTrue(app instanceof LockApplication);
        // The channel is looked up by its literal id, ControlWallpaperSet.
        NotificationChannel channel =
            app.getSystemService(NotificationManager.class).getNotificationChannel("ControlWallpaperSet");
        assertEquals(text(R.string.channel_name), channel.getName().toString());
        assertEquals(text(R.string.channel_desc), channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        // Crash reporting logs one started kit for this package when the application starts.
        assertTrue(log("Crashlytics").contains("Started 1 kit(s) for " + app.getPackageName()));
    }

    @Test
    public void mainScreenShowsStateAdsAndTracksScreen() {
        ActivityController<LockActivity> controller = Robolectric.buildActivity(LockActivity.class).create();
        LockActivity activity = controller.get();
        View watchAd = activity.findViewById(R.id.watch_ad_button);
        // After create alone the rewarded ad is not ready, so the watch button stays half
        // transparent until resume and an idle looper.
        assertEquals(0.5f, watchAd.getAlpha(), 0);
        controller.start().resume().visible();
        idle();
        assertEquals(1f, watchAd.getAlpha(), 0);
        assertEquals(Boolean.TRUE, activity.findViewById(R.id.wallpaper_preview).getTag());
        assertTrue(activity.findViewById(R.id.set_wallpaper_button).isEnabled());
        assertFalse(activity.findViewById(R.id.dismiss_button).isEnabled());
        // 255 is the number of sets left when the quota has not been raised.
        assertEquals(text(R.string.remaining_wallpaper_sets, 255),
            ((TextView) activity.findViewById(R.id.remaining_count_view)).getText().toString());
        assertNotNull(activity.findViewById(R.id.adview_container).findViewById(R.id.adView));
        assertTrue(log("Analytics").contains(ID + "Lock Screen Wallpaper Activity {type=screenview}"));
    }

    @Test
    public void previousWallpaperIsShownAndButtonsFollowSettable() throws Exception {
        saveWallpaper();
        LockActivity activity = launch();
        ImageView preview = activity.findViewById(R.id.wallpaper_preview);
        assertEquals(Boolean.FALSE, preview.getTag());
        assertNotNull(preview.getDrawable());
        // A saved wallpaper is already in place, so setting is off and dismissing is on.
        assertFalse(activity.findViewById(R.id.set_wallpaper_button).isEnabled());
        assertTrue(activity.findViewById(R.id.dismiss_button).isEnabled());
    }

    @Test
    public void dialogIsShownAgainAfterRotationAndBackClearsCache() throws Exception {
        saveWallpaper();
        // With wallpaper support turned off and notifications blocked, the set action leads to the
        // notification-blocked dialog.
        wallpapers().setIsWallpaperSupported(false);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ActivityController<LockActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        controller.get().onSetLockScreenWallpaper(null);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.notification_blocked_detailed_message), message(shown));

        // Saved for the background: the dialog stays and no flag is stored.
        Bundle bundle = new Bundle();
        controller.saveInstanceState(bundle);
        assertTrue(shown.isShowing());
        assertFalse(bundle.getBoolean("DialogPreferenceKey"));

        // Recreation dismisses the old dialog and shows a new one with the same message.
        controller.recreate();
        assertFalse(shown.isShowing());
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(shown, again);
        assertTrue(again.isShowing());
        assertEquals(text(R.string.notification_blocked_detailed_message), message(again));

        // A progress dialog is dismissed and not shown again: only the old instance's task ends it.
        controller.get().onPickImage(null);
        shadowOf(controller.get()).receiveResult(nextStarted(controller.get()), Activity.RESULT_OK,
            new Intent().setData(png("p.png", 40, 30)));
        // The decode's background part has already run, but its result waits for the looper, so
        // the progress dialog is still up.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        controller.recreate();
        assertFalse(progress.isShowing());
        // No new dialog appeared, so the latest is still the old progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());

        idle();
        // Once the looper runs, the finished task leaves a cached bitmap, which pressing back
        // clears.
        assertNotNull(WallpaperBitmaps.cachedBitmap.get());
        controller.get().onBackPressed();
        assertNull(WallpaperBitmaps.cachedBitmap.get());
    }

    @Test
    public void analyticsSendsHitsAndDropsUntrackedActions() {
        AnalyticsApplication analytics = (AnalyticsApplication) app;
        analytics.trackScreen("Wallpaper Set");
        analytics.trackAction("Rate App Clicked");
        // This action and Image Pick Failed produce no hit. That leaves three lines: the
        // screenview and two actions.
        analytics.trackAction("Wallpaper Set");
        analytics.trackActionWithValue("Reward Ad Credit", 10);
        analytics.trackActionWithValue("Image Pick Failed", 3);
        String[] hits = log("Analytics").split("\n");
        assertEquals(3, hits.length);
        assertEquals(ID + "Wallpaper Set {type=screenview}", hits[0]);
        // Action hits carry the last tracked screen name, which assertHit checks in the prefix.
        assertHit(hits[1], "action=Rate App Clicked");
        assertHit(hits[2], "action=Reward Ad Credit", "value=10");
    }

    @Test
    public void crashReporterGetsMessagesAndExceptions() {
        Exception failure = new IllegalStateException("boom");
        AnalyticsApplication.logMessage("a message");
        AnalyticsApplication.logException(failure);
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Crashlytics");
        assertTrue(items.stream().anyMatch(item -> item.msg.equals("a message")));
        assertTrue(items.stream().anyMatch(item -> item.throwable == failure));
    }

    private static void assertHit(String hit, String... parts) {
        // The hit text serves as the failure message, so a mismatch shows the whole line.
        assertTrue(hit, hit.startsWith(ID + "Wallpaper Set {") && hit.contains("type=event")
            && hit.contains("category=Action"));
        for (String part : parts) {
            assertTrue(hit, hit.contains(part));
        }
    }

    private void saveWallpaper() throws Exception {
        // Mode 0 is private. A PNG saved under the name wallpaper is what the activity shows as
        // the previous wallpaper at launch.
        try (OutputStream out = app.openFileOutput("wallpaper", 0)) {
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", out);
        }
    }
}
