package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders: each builds the hit as a plain map.
 */
public final class e {
    private e() {
    }

    /** Event hit builder. */
    public static class a_2 {
        private final Map<String, String> hit = new HashMap<>();

        public a_2() {
            hit.put("type", "event");
        }

        public a_2 a(final String category) {
            hit.put("category", category);
            return this;
        }

        public a_2 b(final String action) {
            hit.put("action", action);
            return this;
        }

        public a_2 a(final long value) {
            hit.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    /** Screen view hit builder. */
    public static class d {
        public Map<String, String> a() {
            final Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
