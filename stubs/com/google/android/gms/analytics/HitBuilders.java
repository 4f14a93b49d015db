// Stand-in for Play services HitBuilders: EventBuilder and ScreenViewBuilder build an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        /**
         * The setters ignore their values, so build gives an empty map, unlike the library.
         */
        public EventBuilder setCategory(String category) { return this; }
        public EventBuilder setAction(String action) { return this; }
        public EventBuilder setLabel(String label) { return this; }
        public EventBuilder setValue(long value) { return this; }
        public Map<String, String> build() { return new HashMap<String, String>(); }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() { return new HashMap<String, String>(); }
    }
}
