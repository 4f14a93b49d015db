/*
 * Obtains a Google auth token for the fixed audience scope through GoogleAuthUtil and passes it to
 * the subclass's onToken; invalidateToken clears a cached token so the next fetch returns a new
 * one.
 */
package com.renteren.clarisketch.account;

import android.content.Context;

import java.io.IOException;

public abstract class GoogleTokenFetcher {

    private Context context;
    final String audience = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";

    public abstract void onToken(String aToken);

    public void invalidateToken(Context aContext, String aToken) throws com.google.android.gms.auth.GoogleAuthException, IOException {
        com.google.android.gms.auth.GoogleAuthUtil.clearToken(aContext,aToken);
    }

    public String fetchToken(Context aContext, String aEmailAddress) throws Exception {
        context=aContext;
        String token = com.google.android.gms.auth.GoogleAuthUtil.getToken(context, aEmailAddress, audience);
        // A null token throws instead, so callers never receive null.
        if (token!=null) onToken(token);
        else
            throw new Exception("GetToken returns NULL.");
        return token;
    }

}
