// Stand-in for Play services ConnectionResult: SIGN_IN_REQUIRED (4) is resolved by choosing the account set on the client.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    private final int code;

    public ConnectionResult(int code) {
        this.code = code;
    }

    public boolean hasResolution() {
        return code == 4;
    }

    /**
     * Sets GoogleApiClient.signedIn and starts a plain intent; the library sends its stored
     * PendingIntent.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution()) throw new IntentSender.SendIntentException();
        com.google.android.gms.common.api.GoogleApiClient.signedIn = true;
        activity.startActivityForResult(new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT"), requestCode);
    }

    public int getErrorCode() {
        return code;
    }
}
