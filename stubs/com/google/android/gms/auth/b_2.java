// Stand-in for Play services GoogleAuthUtil (obfuscated name b_2): Google ID tokens made on this machine,
// "gtoken:<account>:<random>", one per account until cleared.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class b_2 {
    private static final Map<String, String> tokens = new HashMap<String, String>();

    public static synchronized void a(Context context, String token) throws a_2, IOException {
        tokens.values().remove(token);
    }

    public static synchronized String a(Context context, String accountName, String scope) throws IOException, a_2 {
        if (accountName == null) throw new a_2("BadUsername");
        if (!tokens.containsKey(accountName)) tokens.put(accountName, "gtoken:" + accountName + ":" + UUID.randomUUID());
        return tokens.get(accountName);
    }
}
