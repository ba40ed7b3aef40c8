package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for the Google Analytics entry point: builds trackers from an XML settings resource.
 * The analytics server is gone, so the trackers only log their hits.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(final Context context) {
        this.context = context;
    }

    /** The one instance, tied to the application context. */
    public static synchronized GoogleAnalytics getInstance(final Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A tracker whose id is the text of the element named "ga_trackingId" in the XML resource.
     */
    public Tracker newTracker(final int xmlResId) {
        String trackingId = null;
        final XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG
                    && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
                event = parser.next();
            }
        } catch (final XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot read tracker settings " + xmlResId, e);
        } finally {
            parser.close();
        }
        return new Tracker(trackingId);
    }
}
