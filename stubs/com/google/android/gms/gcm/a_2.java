// Stand-in for Play services GcmPubSub (obfuscated name a_2): remembers the subscribed topics.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class a_2 {
    private final SharedPreferences prefs;

    private a_2(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    public void a(String token, String topic, Bundle extras) throws IOException {
        if (token == null || !topic.startsWith("/topics/")) throw new IllegalArgumentException("Invalid topic: " + topic);
        Set<String> topics = new HashSet<String>(prefs.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet("topics", topics).commit();
    }
}
