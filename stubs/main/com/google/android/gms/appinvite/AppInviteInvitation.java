package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Play services app invitation API: builds the invite intent addressed to the
 * Play services package with what it was given as extras, and reads the sent invitation ids back
 * from the result.
 */
public final class AppInviteInvitation {
    public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    public static final String EXTRA_TITLE = "com.google.android.gms.appinvite.TITLE";
    public static final String EXTRA_MESSAGE = "com.google.android.gms.appinvite.MESSAGE";
    public static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
    public static final String EXTRA_TRACKING_ID = "com.google.android.gms.appinvite.TRACKING_ID";
    public static final String EXTRA_EMAIL_SUBJECT = "com.google.android.gms.appinvite.EMAIL_SUBJECT";
    public static final String EXTRA_EMAIL_HTML_CONTENT = "com.google.android.gms.appinvite.EMAIL_HTML_CONTENT";
    /** String[] of the sent invitation ids, in the result data. */
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.INVITATION_IDS";

    private AppInviteInvitation() {
    }

    /** The ids of the sent invitations, or an empty array when the invite did not succeed. */
    public static String[] getInvitationIds(final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            return data.getStringArrayExtra(EXTRA_INVITATION_IDS);
        }
        return new String[0];
    }

    /** Collects the invite into an intent. */
    public static final class IntentBuilder {
        private final Intent intent;

        public IntentBuilder(final CharSequence title) {
            intent = new Intent(ACTION_APP_INVITE)
                .setPackage("com.google.android.gms")
                .putExtra(EXTRA_TITLE, title);
        }

        public IntentBuilder setMessage(final CharSequence message) {
            intent.putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        public IntentBuilder setDeepLink(final Uri deepLink) {
            intent.putExtra(EXTRA_DEEP_LINK, deepLink);
            return this;
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(final String trackingId) {
            intent.putExtra(EXTRA_TRACKING_ID, trackingId);
            return this;
        }

        public IntentBuilder setEmailSubject(final String subject) {
            intent.putExtra(EXTRA_EMAIL_SUBJECT, subject);
            return this;
        }

        public IntentBuilder setEmailHtmlContent(final String htmlContent) {
            intent.putExtra(EXTRA_EMAIL_HTML_CONTENT, htmlContent);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
