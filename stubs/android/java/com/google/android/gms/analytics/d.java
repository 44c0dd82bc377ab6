// Stand-in for Google Analytics' hit builders: the event builder the app calls, as d.a_2.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {
    /** Event builder: a(String) category, b(String) action, c(String) label, a(long) value. */
    public static class a_2 {
        private final Map<String, String> hit = new HashMap<>();

        public a_2 a(String category) {
            hit.put("category", category);
            return this;
        }

        public a_2 b(String action) {
            hit.put("action", action);
            return this;
        }

        public a_2 c(String label) {
            hit.put("label", label);
            return this;
        }

        public a_2 a(long value) {
            hit.put("value", Long.toString(value));
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }
}
