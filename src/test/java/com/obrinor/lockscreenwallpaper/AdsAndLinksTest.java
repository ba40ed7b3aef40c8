/*
 * Drives LockActivity's ad and outbound-link actions in the Robolectric host: rewarded, banner and
 * interstitial ads, store links with a web fallback, and app invites with their results. Each test
 * launches the activity through HostCase and calls its handler methods directly. Effects are
 * checked through preferences, view alpha and visibility, toasts, dialogs, started intents and the
 * lines logged under the Analytics tag. The hit helper matches those lines in their logged map
 * format. invite and signInWarning set up the Play services package and the sign-in warning dialog
 * that several invite checks share.
 */
package com.obrinor.lockscreenwallpaper;

import static com.google.android.gms.appinvite.AppInviteInvitation.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.obrinor.lockscreenwallpaper.free.R;

import nl.dionsegijn.konfetti.KonfettiView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AdsAndLinksTest extends HostCase {
    /**
     * Web store address without the edition. Tests append paid or free to build the fallback and
     * deep-link URLs.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.example.lockscreenwallpaper.";

    @Test
    public void rewardedAdRaisesTheQuotaAndNextOneLoads() {
        final ActivityController<LockActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        final LockActivity activity = controller.get();
        final View watch = activity.findViewById(R.id.watch_ad_button);
        // The host's rewarded ad is already loaded, so watching credits 10 more sets. The stored
        // maximum goes from the default 255 to 265, and the analytics hit carries value=10.
        activity.onWatchAd(null);
        assertEquals(265, activity.getPreferences(Context.MODE_PRIVATE).getInt(text(R.string.maximum_count), 0));
        assertEquals(text(R.string.remaining_wallpaper_sets, 265),
            ((TextView) activity.findViewById(R.id.remaining_count_view)).getText().toString());
        assertTrue(hit("Reward Ad Credit", ", value=10}"));
        // Half alpha marks the watch button while the next rewarded ad is still loading, which is
        // why the second tap only asks the user to retry.
        assertEquals(0.5f, watch.getAlpha(), 0f);
        activity.onWatchAd(null);
        assertEquals(text(R.string.ad_loading_please_retry), toast());
        // The quota toast and the confetti appear only after a pause and resume cycle that follows
        // the reward.
        controller.pause().resume();
        assertEquals(text(R.string.wallpaper_quota_increased), toast());
        assertTrue(((KonfettiView) activity.findViewById(R.id.konfetti)).isActive());
        // Draining the looper lets the next rewarded ad finish loading, which restores full alpha.
        idle();
        assertEquals(1f, watch.getAlpha(), 0f);
    }

    @Test
    public void rewardLoadFailureShowsStatusPerCodeAndTapReloads() {
        final LockActivity activity = launch();
        final View watch = activity.findViewById(R.id.watch_ad_button);
        final TextView status = activity.findViewById(R.id.ad_status_view);
        // Indexed by error code: codes 0, 1 and 4 map to the internal-error text, 2 to network
        // needed, and 3 to not available.
        final int[] messages = {R.string.ads_failure_internal_error, R.string.ads_failure_internal_error,
            R.string.ads_failure_network_needed, R.string.ads_failure_not_available, R.string.ads_failure_internal_error};
        for (int code = 0; code < messages.length; code++) {
            activity.onRewardedVideoAdFailedToLoad(code);
            assertEquals(View.VISIBLE, status.getVisibility());
            assertEquals(text(messages[code]), status.getText().toString());
            assertEquals(1f, watch.getAlpha(), 0f);
            // Tapping the status line hides it and starts a reload. The button drops back to half
            // alpha until the new ad loads.
            status.performClick();
            assertEquals(View.GONE, status.getVisibility());
            assertEquals(0.5f, watch.getAlpha(), 0f);
        }
    }

    @Test
    public void bannerReportsClicksAndFailuresByName() {
        final View banner = ((ViewGroup) launch().findViewById(R.id.adview_container)).findViewById(R.id.adView);
        banner.performClick();
        assertTrue(hit("Ad Clicked", "}"));
        // The banner's listener sits in a private field. It is read by reflection so that load
        // failures can be fed to it directly.
        final AdListener listener = ReflectionHelpers.getField(banner, "listener");
        final String[] names = {"Internal Error", "Invalid Request", "Network Error", "No Fill"};
        for (int code = 0; code < names.length; code++) {
            listener.onAdFailedToLoad(code);
            assertTrue(hit("Ad Load Failed " + names[code], "}"));
        }
        final int hits = ShadowLog.getLogsForTag("Analytics").size();
        // Code 4 has no name in the list, and the unchanged hit count shows that it is not logged.
        listener.onAdFailedToLoad(4);
        assertEquals(hits, ShadowLog.getLogsForTag("Analytics").size());
    }

    @Test
    public void interstitialShowsOnEveryTwelfthSetAndReloads() throws Exception {
        final LockActivity activity = launch();
        final PublisherInterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAd");
        assertTrue(ad.isLoaded());
        // Starting the stored set count at 10 places the next two sets just before the twelfth and
        // at it.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt(text(R.string.preference_set_count), 10).apply();
        pick(activity, png("a.png", 400, 600));
        // This set leaves the loaded interstitial untouched. The following set uses it up, leaving
        // it unloaded and already loading until the looper runs.
        activity.onSetLockScreenWallpaper(null);
        assertTrue(ad.isLoaded() && !ad.isLoading());
        idle();
        activity.onSetLockScreenWallpaper(null);
        assertTrue(!ad.isLoaded() && ad.isLoading());
        idle();
        assertTrue(ad.isLoaded());
    }

    @Test
    public void buyProOpensTheStore() {
        final LockActivity activity = launch();
        activity.onBuyProVersion(null);
        // Intent has no value equality, so both sides are compared through their URI form, which
        // includes action and data.
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.lockscreenwallpaper.paid"))
            .toUri(0), nextStarted(activity).toUri(0));
    }

    @Test
    public void rateAppOpensTheStore() {
        final LockActivity activity = launch();
        activity.onRateAppRequest(null);
        assertEquals(Uri.parse("market://details?id=com.example.lockscreenwallpaper.free"), nextStarted(activity).getData());
    }

    @Test
    public void storeLinksFallBackToTheWeb() {
        final LockActivity activity = launch();
        // With activity checks on, starting an intent that nothing resolves fails. The
        // market-scheme link cannot open, so the code falls back to the web URLs registered for
        // the fake browser below.
        shadowOf(app).checkActivities(true);
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        for (final String edition : new String[] {"paid", "free"}) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE + edition)), browser);
        }
        activity.onBuyProVersion(null);
        assertEquals(Uri.parse(STORE + "paid"), nextStarted(activity).getData());
        activity.onRateAppRequest(null);
        assertEquals(Uri.parse(STORE + "free"), nextStarted(activity).getData());
    }

    @Test
    public void inviteNeedsPlayServices() {
        launch().onInviteRequest(null);
        // Without the Play services package installed, inviting shows the platform dialog and a
        // toast naming the requirement.
        assertTrue(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(text(R.string.google_play_services_needed), toast());
    }

    @Test
    public void inviteStartsForResult() {
        final Intent invite = invite(launch()).intent;
        final String message = text(R.string.invite_detailed_message);
        assertEquals(text(R.string.invite_title), invite.getCharSequenceExtra(EXTRA_TITLE).toString());
        // The invite message is cut to at most 99 characters, so the expected text is truncated
        // the same way.
        assertEquals(message.substring(0, Math.min(99, message.length())),
            invite.getCharSequenceExtra(EXTRA_MESSAGE).toString());
        assertEquals(Uri.parse(STORE + "free"), invite.getParcelableExtra(EXTRA_DEEP_LINK));
        assertEquals(text(R.string.ga_trackingId), invite.getStringExtra(EXTRA_TRACKING_ID));
        assertEquals(text(R.string.app_name), invite.getStringExtra(EXTRA_EMAIL_SUBJECT));
        assertTrue(invite.getStringExtra(EXTRA_EMAIL_HTML_CONTENT).contains("%%APPINVITE_LINK_PLACEHOLDER%%"));
    }

    @Test
    public void inviteResultsPerCode() {
        final LockActivity activity = launch();
        invite(activity);
        // Two invitation ids in an OK result are logged as value=2.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(EXTRA_INVITATION_IDS, new String[] {"a", "b"}));
        assertTrue(hit("App Invite Sent", ", value=2}"));
        final int hits = ShadowLog.getLogsForTag("Analytics").size();
        // A canceled invite leaves no hit, no dialog and no toast.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals(hits, ShadowLog.getLogsForTag("Analytics").size());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(toast());
        // Result 202 brings up the sign-in warning. Its positive button starts an activity for
        // result, while the negative one starts nothing.
        assertNotNull(signInWarning(activity, DialogInterface.BUTTON_POSITIVE));
        assertNull(signInWarning(activity, DialogInterface.BUTTON_NEGATIVE));
        // Any other result code, here 7, reports the invite as failed.
        activity.onActivityResult(2, 7, null);
        assertEquals(text(R.string.invite_failed), toast());
    }

    /** Whether an action hit with the given ending was logged. */
    private static boolean hit(final String action, final String end) {
        // The end argument lets callers require a value field, as in ", value=2}", or just the
        // closing brace for hits without one.
        return log("Analytics").contains("{action=" + action + ", type=event, category=Action" + end);
    }

    /** Installs Play services and requests an invite; returns the started invite. */
    private IntentForResult invite(final LockActivity activity) {
        final PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing a package under the Play services name is enough here for the invite to
        // start, instead of showing the dialog seen in inviteNeedsPlayServices.
        shadowOf(app.getPackageManager()).installPackage(gms);
        activity.onInviteRequest(null);
        final IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The invite results below are delivered back under this request code, 2.
        assertEquals(2, started.requestCode);
        return started;
    }

    /** Result 202, then the given button of the sign-in warning; returns what was started. */
    private static IntentForResult signInWarning(final LockActivity activity, final int button) {
        activity.onActivityResult(2, 202, null);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.google_sign_in_detailed_message), message(dialog));
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted before the started activities are read. The result
        // is null when the button started nothing.
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
