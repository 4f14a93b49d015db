// Stand-in for Play services HitBuilders (obfuscated name d): EventBuilder a_2, ScreenViewBuilder d_2; build an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {
    public static class a_2 {
        public a_2 a(String category) { return this; }
        public a_2 b(String action) { return this; }
        public a_2 c(String label) { return this; }
        public a_2 a(long value) { return this; }
        public Map<String, String> a() { return new HashMap<String, String>(); }
    }

    public static class d_2 {
        public Map<String, String> a() { return new HashMap<String, String>(); }
    }
}
