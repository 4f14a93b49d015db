/*
 * Copies the first name, last name, user id and auth token entries of a Bundle into an account's
 * stored user data, making one AccountManager call per key.
 */
package com.renteren.clarisketch.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

public class  UserDataWriter {

    /**
     * Updates user data in accounts storage
     * @param userData
     */
    public static void saveUserData(AccountManager accountManager, Account account, Bundle userData) {
        for(String key:new String[]{"firstName","lastName","userId","authtoken"}) {
            // A key missing from the Bundle passes null for that key.
            accountManager.setUserData(account, key, userData.getString(key));
        }
    }
}
