// Stand-in for Play services GoogleApiClient (with its Builder, ConnectionCallbacks and OnConnectionFailedListener):
// connects with the Google account set in `account` ({accountName, id, displayName}, or system property gms.account
// "name,id,display") once it was chosen through the sign-in resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public static String[] account = System.getProperty("gms.account") == null ? null : System.getProperty("gms.account").split(",");
    public static boolean signedIn;

    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private boolean connected, connecting;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { client.callbacks = callbacks; return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { client.failedListener = listener; return this; }
        /**
         * addApi and addScope ignore their arguments, unlike the library, which requests them on
         * connect.
         */
        public Builder addApi(Object api) { return this; }
        public Builder addScope(Object scope) { return this; }
        public GoogleApiClient build() { return client; }
    }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                connecting = false;
                // Connects only when account is set and signedIn is true; the library asks Play
                // services instead.
                connected = account != null && signedIn;
                if (connected) callbacks.onConnected(null);
                else failedListener.onConnectionFailed(new ConnectionResult(account != null ? 4 : 17));
            }
        });
    }

    public void disconnect() { connected = false; }
    public boolean isConnected() { return connected; }
    public boolean isConnecting() { return connecting; }
}
