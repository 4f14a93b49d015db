// Stand-in for Play services analytics Tracker (obfuscated name g): records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class g {
    public void a(String screenName) {
    }

    public void a(Map<String, String> hit) {
    }

    public void b(String appName) {
    }
}
