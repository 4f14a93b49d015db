// Stand-in for Play services GoogleAnalytics (obfuscated name c): hands out trackers that record nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class c {
    private static c instance;

    public static synchronized c a(Context context) {
        if (instance == null) instance = new c();
        return instance;
    }

    public g a(int configResId) {
        return new g();
    }
}
