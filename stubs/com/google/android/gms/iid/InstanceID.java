// Stand-in for Play services InstanceID: a token made on this machine per sender and scope,
// kept until the system refreshes it (see InstanceIDListenerService).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String senderId, String scope, Bundle options) throws IOException {
        String key = senderId + "|" + scope, token = prefs.getString(key, null);
        if (token == null) prefs.edit().putString(key, token = UUID.randomUUID().toString()).commit();
        return token;
    }
}
