// Stand-in for Play services HitBuilders under its own name (AskRecordedCorrectlyDialog): builds an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        public EventBuilder a(String category) { return this; }
        public EventBuilder b(String action) { return this; }
        public EventBuilder c(String label) { return this; }
        public Map<String, String> a() { return new HashMap<String, String>(); }
    }
}
