/*
 * Reports banner ad load failures and clicks as analytics actions through the application.
 */
package com.obrinor.lockscreenwallpaper;

import com.google.android.gms.ads.AdListener;

/**
 * Ad Listener reporting ad events to Analytics
 */
final class AnalyticsAdListener extends AdListener {
    private final AnalyticsApplication app;

    AnalyticsAdListener(final AnalyticsApplication app) {this.app = app;}

    @Override
    public void onAdFailedToLoad(final int errorCode) {
        // Only codes 0 to 3 are reported; any other code falls through with no event, unlike the
        // activity's handlers, which report unknown codes with their value.
        switch (errorCode) {
            case 0:
                app.trackAction("Ad Load Failed Internal Error");
                break;
            case 1:
                app.trackAction("Ad Load Failed Invalid Request");
                break;
            case 2:
                app.trackAction("Ad Load Failed Network Error");
                break;
            case 3:
                app.trackAction("Ad Load Failed No Fill");
                break;
        }
    }

    @Override
    public void onAdClicked() {
        app.trackAction("Ad Clicked");
    }
}
