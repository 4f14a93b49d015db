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

    public boolean a() {
        return code == 4;
    }

    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!a()) throw new IntentSender.SendIntentException();
        com.google.android.gms.common.api.c.signedIn = true;
        activity.startActivityForResult(new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT"), requestCode);
    }

    public int c() {
        return code;
    }
}
