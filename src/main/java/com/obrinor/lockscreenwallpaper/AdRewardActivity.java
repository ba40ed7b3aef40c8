/*
 * Adds a quota of wallpaper sets to the wallpaper activity, kept in activity preferences, plus
 * rewarded, interstitial and banner ads. Each successful set raises the stored set count, and
 * canSetWallpaper compares it with the stored maximum; onResume resets the count once 31 days have
 * passed. Watching a rewarded video raises the maximum by 10 and flags a celebration for the next
 * resume. An interstitial is shown on every twelfth set, the banner lives in its own container,
 * and ad load results are reported through the application's analytics.
 */
package com.obrinor.lockscreenwallpaper;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.obrinor.lockscreenwallpaper.free.R;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

/**
 * Base activity for placing Ads stuff in one place
 */
@SuppressLint("Registered")
public class AdRewardActivity extends LockScreenWallpaperActivity implements RewardedVideoAdListener {
    private KonfettiView konfettiView;
    private TextView remainingCountView;
    private TextView adStatusView;
    private View watchAdButton;

    private RewardedVideoAd rewardAd;
    private PublisherInterstitialAd interstitialAd;

    private BannerAdController bannerAdController;

    /**
     * Set by onRewarded and consumed by the next onResume, so the toast and confetti appear after
     * the ad closes and this screen is back in front.
     */
    private boolean quotaIncreased;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this, "fuck");

        konfettiView = findViewById(R.id.konfetti);
        watchAdButton = findViewById(R.id.watch_ad_button);
        adStatusView = findViewById(R.id.ad_status_view);
        remainingCountView = findViewById(R.id.remaining_count_view);

        // Use an activity context to get the rewarded video instance.
        rewardAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardAd.setRewardedVideoAdListener(this);

        // load ads
        loadRewardAd();
        initInterstitialAd();

        // banner ad
        final ViewGroup container = findViewById(R.id.adview_container);
        bannerAdController = new BannerAdController(this, container);
        bannerAdController.setListener(new AnalyticsAdListener(wallpaperApp));
        bannerAdController.loadAd(this);

        // Must be assigned before initMaximumCount and updateRemainingCount below, which both read
        // it; putResourceInt also refreshes remainingCountView, which is found earlier.
        prefs = getPreferences(Context.MODE_PRIVATE);

        // initialize maximum count
        initMaximumCount();
        updateRemainingCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        rewardAd.resume(this);
        bannerAdController.resume();
        // Checked on every resume rather than only at creation, so a screen kept alive across the
        // 31-day boundary still resets when it returns.
        resetCountIfDue();

        if (quotaIncreased) {
            celebrateQuotaIncrease();
            quotaIncreased = false;
        }
    }

    @Override
    protected void onPause() {
        rewardAd.pause(this);
        bannerAdController.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        rewardAd.destroy(this);
        rewardAd.setRewardedVideoAdListener(null);
        bannerAdController.destroy();
        super.onDestroy();
    }

    @Override
    protected final boolean canSetWallpaper() {
        // see if wallpaper can be set
        final int wallpaperSetCount =
            prefs.getInt(getString(R.string.preference_set_count), 0);
        final int maxWallpaperCount =
            prefs.getInt(getString(R.string.maximum_count), 255);
        // The defaults match initMaximumCount: a fresh install allows 255 sets, and after one
        // reward the limit is 265, so this turns false once 265 sets are used.
        return wallpaperSetCount < maxWallpaperCount;
    }

    @Override
    protected final void updateButtonsAfterSet() {
        super.updateButtonsAfterSet();
        // increment wallpaper count
        final int count = prefs.getInt(getString(R.string.preference_set_count), 0) + 1;
        setSetCount(count);

        // Starts a load only when none is in flight or ready, so repeated sets do not stack
        // requests; a load started here is not ready for the check below, so the ad shown there is
        // one loaded earlier.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new PublisherAdRequest.Builder().build());
        }
        // show an interstitial ad on every 12th wallpaper set
        if (count % 12 == 0 && interstitialAd.isLoaded()) {
            // At counts 12, 24, 36 the ad shows only if already loaded; a multiple of 12 that
            // finds it not loaded skips the ad until the next multiple.
            interstitialAd.show();
        }
    }

    @Override
    protected final void onWallpaperLimitReached() {
        super.onWallpaperLimitReached();
        // Reads the current limit so the message reflects rewarded increases, for example 265
        // rather than 255.
        final int maxWallpaperCount =
            prefs.getInt(getString(R.string.maximum_count), 255);
        Toast.makeText(this,
            String.format(getString(R.string.set_wallpaper_not_allowed), maxWallpaperCount), Toast.LENGTH_SHORT)
            .show();
    }

    /**
     * With no stored reset date, as on first run, the count is reset at once and now becomes the
     * reset date.
     */
    private void resetCountIfDue() {
        final long date = System.currentTimeMillis();
        boolean isFirstDay = true;
        if (prefs.contains(getString(R.string.preference_reset_date))) {
            final long resetDate = prefs.getLong(getString(R.string.preference_reset_date), 0);
            // reset the count once 31 days have passed since the last reset
            final long diff = (date - resetDate) / 1000L;
            // 31 days is 2,678,400 seconds, and a difference of exactly that already counts as
            // due; if the clock has moved back the difference is negative and no reset happens.
            isFirstDay = diff >= /* seconds in a day */  (24 * 60 * 60) * /* number of days */ 31;
        }

        if (isFirstDay) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(getString(R.string.preference_reset_date), date);
            editor.apply();
            // Only the used count returns to 0; increases to the maximum from rewards are kept
            // across resets.
            setSetCount(0);
        }
    }

    private void setSetCount(final int count) {
        putResourceInt(R.string.preference_set_count, count);
    }


    private void initMaximumCount() {
        // Writes 255 only when no value exists, so limits raised by earlier rewards are not
        // overwritten on each start.
        if (!prefs.contains(getString(R.string.maximum_count))) {
            putResourceInt(R.string.maximum_count, 255);
        }
    }

    private void increaseQuota(final int amount) {
        final int count = prefs.getInt(getString(R.string.maximum_count), 255);
        // No upper bound is applied; each call adds to the stored value, so two rewards take 255
        // to 275.
        final int newCount = count + amount;
        Log.d("BaseActivity", "Wallpaper count incremented from [" + count + "] to [" + newCount + "]");
        putResourceInt(R.string.maximum_count, newCount);
    }

    /**
     * All preference writes in this class go through here, keeping the remaining-count label in
     * step; apply writes to disk asynchronously, but later reads from the same preferences already
     * see the new value.
     */
    private void putResourceInt(final int resourceId, final int value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(resourceId), value);
        editor.apply();
        updateRemainingCount();
    }

    private void loadRewardAd() {
        // The button stays dimmed until the load succeeds or fails; both listener callbacks
        // restore full opacity.
        watchAdButton.setAlpha(0.5f);
        rewardAd.loadAd(getString(R.string.reward_ad_unit_id), new AdRequest.Builder().build());
    }

    /**
     * These public View-taking methods have the click-handler signature; when no video is ready
     * the user is asked to retry instead of waiting.
     */
    public void onWatchAd(final View view) {
        if (rewardAd.isLoaded()) {
            // analytics
            wallpaperApp.trackAction("Reward Ad Show");
            rewardAd.show();
        } else {
            Toast.makeText(this, R.string.ad_loading_please_retry, Toast.LENGTH_SHORT).show();
        }
    }

    public void onReloadAd(final View view) {
        // Hides the failure text before retrying; it reappears only if this load also fails.
        adStatusView.setVisibility(View.GONE);
        loadRewardAd();
    }

    public void onBuyProVersion(final View view) {
        // Tries the store app's market scheme first and falls back to the web listing of the same
        // package when no activity handles that scheme.
        try {
            final Uri uri = Uri.parse("market://details?id=com.example.lockscreenwallpaper.paid");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (final ActivityNotFoundException appStoreException) {
            final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.lockscreenwallpaper.paid");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    // region Reward Ad Listener

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d("LockActivity", "onRewardedVideoAdLoaded");
        watchAdButton.setAlpha(1f);
        wallpaperApp.trackAction("Reward Ad Loaded");
        adStatusView.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("LockActivity", "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d("LockActivity", "onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d("LockActivity", "onRewardedVideoAdClosed");
        // Loads the next video as soon as one closes, so one may be ready for the next tap.
        loadRewardAd();
    }

    @Override
    public void onRewarded(final RewardItem rewardItem) {
        Log.d("LockActivity", "onRewarded Type [" + rewardItem.getType() + "] Amount [" + rewardItem.getAmount() + "]");
        // The gain is fixed at 10 sets; the amount carried by the reward is only reported to
        // analytics.
        increaseQuota(10);
        // analytics
        wallpaperApp.trackActionWithValue("Reward Ad Credit", rewardItem.getAmount());
        quotaIncreased = true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d("LockActivity", "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(final int errorCode) {
        Log.d("LockActivity", "onRewardedVideoAdFailedToLoad [" + errorCode + "]");

        // Codes 0, 1 and any unknown code keep this internal-error text; only 2 and 3 pick another
        // message, for example code 3 shows the not-available text and reports a no-fill event.
        int statusMessage = R.string.ads_failure_internal_error;
        switch (errorCode) {
            case 0:
                wallpaperApp.trackAction("Reward Ad Load Failed Internal Error");
                break;
            case 1:
                wallpaperApp.trackAction("Reward Ad Load Failed Invalid Request");
                break;
            case 2:
                statusMessage = R.string.ads_failure_network_needed;
                wallpaperApp.trackAction("Reward Ad Load Failed Network Error");
                break;
            case 3:
                statusMessage = R.string.ads_failure_not_available;
                wallpaperApp.trackAction("Reward Ad Load Failed No Fill");
                break;
            default:
                wallpaperApp.trackActionWithValue("Reward Ad Load Failed", errorCode);
                break;
        }
        // Restores full opacity on failure as well, leaving the status text to explain what
        // happened.
        watchAdButton.setAlpha(1f);
        adStatusView.setText(statusMessage);
        adStatusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d("LockActivity", "onRewardedVideoCompleted");
    }

    // endregion

    private void updateRemainingCount() {
        final int maximumCount = prefs.getInt(getString(R.string.maximum_count), 255);
        final int setCount = prefs.getInt(getString(R.string.preference_set_count), 0);
        // For example, a limit of 265 with 30 sets used shows 235.
        final int remainingCount = maximumCount - setCount;

        final String remainingCountText = getString(R.string.remaining_wallpaper_sets, remainingCount);
        remainingCountView.setText(remainingCountText);
    }

    private void celebrateQuotaIncrease() {

        Toast.makeText(this, R.string.wallpaper_quota_increased, Toast.LENGTH_SHORT).show();

        // Particles start 50 pixels above the view, along a line from 50 pixels left of it to 50
        // pixels past its right edge, move in any direction, fade out and live two seconds, while
        // the stream runs for 2000 ms.
        konfettiView.build()
            .addColors(0xd4af37, 0x8a2be2, 0xfb2a00)
            .setDirection(0d, 359d)
            .setSpeed(1f, 10f)
            .setFadeOutEnabled(true)
            .setTimeToLive(2000L)
            .addShapes(Shape.RECT, Shape.CIRCLE)
            .addSizes(new Size(12, 3f), new Size(8, 6f))
            .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
            .streamFor(200, 2000L);
    }

    private void initInterstitialAd() {
        // Loaded at once so an ad may be ready by the twelfth set; its listener reports load
        // failures by code, with no on-screen text, and reloads after each close.
        interstitialAd = new PublisherInterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        interstitialAd.loadAd(new PublisherAdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final int errorCode) {
                switch (errorCode) {
                    case 0:
                        wallpaperApp.trackAction("Interstitial Ad Load Failed Internal Error");
                        break;
                    case 1:
                        wallpaperApp.trackAction("Interstitial Ad Load Failed Invalid Request");
                        break;
                    case 2:
                        wallpaperApp.trackAction("Interstitial Ad Load Failed Network Error");
                        break;
                    case 3:
                        wallpaperApp.trackAction("Interstitial Ad Load Failed No Fill");
                        break;
                    default:
                        wallpaperApp.trackActionWithValue("Interstitial Ad Load Failed", errorCode);
                        break;
                }
            }

            @Override
            public void onAdClosed() {
                // load the next interstitial ad once this one is closed
                interstitialAd.loadAd(new PublisherAdRequest.Builder().build());
            }
        });
    }

    @Override
    protected String getInviteUrl() {
        // Points at the store listing of the free package.
        return "https://play.google.com/store/apps/details?id=com.example.lockscreenwallpaper.free";
    }
}
