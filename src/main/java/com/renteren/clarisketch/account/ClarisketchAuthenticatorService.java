/*
 * Bound service that gives the account framework the binder of a new AccountAuthenticator on each
 * bind.
 */
package com.renteren.clarisketch.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ClarisketchAuthenticatorService extends Service {
	
    @Override
    public IBinder onBind(Intent intent) {
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
