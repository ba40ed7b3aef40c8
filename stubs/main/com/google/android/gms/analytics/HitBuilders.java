/*
 * Hits are maps keyed "type", "category", "action", "value", unlike Google Analytics, whose keys
 * are "&t", "&ec", "&ea", "&ev".
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders: each builds the hit as a plain map.
 */
public final class HitBuilders {
    private HitBuilders() {
    }

    /** Event hit builder. */
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("type", "event");
        }

        public EventBuilder setCategory(final String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(final String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setValue(final long value) {
            hit.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    /** Screen view hit builder. */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            final Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
