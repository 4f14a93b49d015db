// Stand-in for Play services GoogleAuthUtil: Google ID tokens made on this machine,
// "gtoken:<account>:<random>", one per account until cleared.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<String, String>();

    public static synchronized void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        tokens.values().remove(token);
    }

    public static synchronized String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null) throw new GoogleAuthException("BadUsername");
        // Scope is ignored; one token per account, any scope.
        if (!tokens.containsKey(accountName)) tokens.put(accountName, "gtoken:" + accountName + ":" + UUID.randomUUID());
        return tokens.get(accountName);
    }
}
