// Stand-in for Play services GoogleApiClient (obfuscated name c, Builder a_2, ConnectionCallbacks b_2,
// OnConnectionFailedListener c_2): connects with the Google account set in `account` ({accountName, id, displayName},
// or system property gms.account "name,id,display") once it was chosen through the sign-in resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class c {
    public static String[] account = System.getProperty("gms.account") == null ? null : System.getProperty("gms.account").split(",");
    public static boolean signedIn;

    private b_2 callbacks;
    private c_2 failedListener;
    private boolean connected, connecting;

    public interface b_2 {
        void a(Bundle connectionHint);
        void a(int cause);
    }

    public interface c_2 {
        void a(ConnectionResult result);
    }

    public static class a_2 {
        private final c client = new c();

        public a_2(Context context) {
        }

        public a_2 a(b_2 callbacks) { client.callbacks = callbacks; return this; }
        public a_2 a(c_2 listener) { client.failedListener = listener; return this; }
        public a_2 a(Object apiOrScope) { return this; }
        public c b() { return client; }
    }

    public void c() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                connecting = false;
                connected = account != null && signedIn;
                if (connected) callbacks.a((Bundle) null);
                else failedListener.a(new ConnectionResult(account != null ? 4 : 17));
            }
        });
    }

    public void d() { connected = false; }
    public boolean e() { return connected; }
    public boolean f() { return connecting; }
}
