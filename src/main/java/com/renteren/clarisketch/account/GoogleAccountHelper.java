/*
 * Keeps the app's signed-in state in step with accounts stored in AccountManager and with ids kept
 * in default shared preferences. Two keys are used: "com.renteren.clarisketch:id" names the local
 * account of type "com.renteren.clarisketch", and "google.plus:id" records a linked Google id.
 * restoreSession and signOutAccount find that account by name and then post a sticky AccountHolder
 * on the EventBus, so subscribers receive the new session. saveProfile and clearGooglePlusId
 * handle the Google id.
 */
package com.renteren.clarisketch.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.language.AppUtils;

/**
 * Control the application session according to signed-in google user 
 */
public class GoogleAccountHelper {

	/**
	 * Set true only when restoreSession finds the stored account; markSignedOut, signOutAccount
	 * and a failed restore set it false.
	 */
	private boolean signedIn = false;

	/**
	 * Prefixes a Google person id, so "123" becomes "google-123"; SignInActivity passes this to
	 * saveProfile as the user id.
	 */
	public static String toGoogleAccountName(String personId) {
		return String.format("google-%s", personId);
	}

	private void invalidateAuthToken(final Activity activity, final Account account) {
		final AccountManager accountManager = AccountManager.get(activity);
        final AccountManagerFuture<Bundle> future = 
        	accountManager.getAuthToken(account, "User", null, activity, null, null);

		// getResult blocks until the token request finishes, so it runs on a worker thread; any
		// exception is only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
		        try {
		        	Bundle tokenData = future.getResult();
			        String accountToken = tokenData.getString("authtoken");
			        accountManager.invalidateAuthToken(account.type, accountToken);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
		}).start();

	}

	/**
	 * Returns null when no id is saved, because equals(null) is false, or when no account of the
	 * app type has the saved name.
	 */
	private Account findLocalAccount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String key = String.format("%s:id", "com.renteren.clarisketch");
		String uid = sp.getString(key, null);
		AccountManager accountManager = AccountManager.get(context);
		Account accounts[] = accountManager.getAccountsByType("com.renteren.clarisketch");
		for (Account account : accounts) {
			if (account.name.equals(uid)) {
				return account;
			}
		}
		return null;
	}
	
	public void markSignedOut() {
		signedIn = false;
	}

	public void saveProfile(Context context, 
		String id, String email, String username) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		String uid = sp.getString("google.plus:id", null);
		// Writes only a non-null id that differs from the stored one; a null id leaves the old
		// value in place.
		if (id != null && ! id.equals(uid)) {
			SharedPreferences.Editor toUpdate = sp.edit();
			toUpdate.putString("google.plus:id", id);
			toUpdate.apply();
		}

		// A new session and a token refresh start when the current session is not a Google one,
		// the id or email is null or differs, or there is no auth token.
		UserSession session = AppUtils.getAccount();
		//token has expired or data is not up to date
		if (( ! session.isGoogle()
			|| id == null
			|| ! id.equals(session.getUserId())
			|| email == null
			|| ! email.equals(session.getEmail())
			|| session.getAuthToken() == null)) {
			//create new session with user parameters
			UserSession _session = new UserSession(id, null, email, username);
			//start token update routine
			new TokenUpdater().startUpdate(context, _session, null);
		}
	}	

	/**
	 * Returns false and changes nothing when no matching local account exists.
	 */
	public boolean signOutAccount(Activity activity) {
		Account googleAccount = findLocalAccount(activity);
		if (googleAccount != null) {
			//clear local variables and cache
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor sed = sp.edit();
			String key = String.format("%s:id", "com.renteren.clarisketch");
			sed.remove(key);
			sed.apply();
			//reset session
			signedIn = false;

			//destroy auth token
			invalidateAuthToken(activity, googleAccount);

			//trigger login event
			de.greenrobot.event.EventBus.getDefault().postSticky(new AccountHolder(new UserSession()));
			return true;
		}
		return false;
	}

	public boolean restoreSession(Context context) {
 		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// This is the same key that findLocalAccount and SignInActivity build with String.format.
		String uid = sp.getString("com.renteren.clarisketch:id", null);
		if (uid != null) {
			AccountManager accountManager = AccountManager.get(context);
			Account accounts[] = accountManager.getAccountsByType("com.renteren.clarisketch");
			for (Account account : accounts) {
				if (account.name.equals(uid)) {
					String firstname = accountManager.getUserData(account, "firstName");
					String lastname = accountManager.getUserData(account, "lastName");
					String userId = accountManager.getUserData(account, "userId");
					// The token comes from the account's user data under "authtoken", not from the
					// AccountManager token cache.
					String authToken = accountManager.getUserData(account, "authtoken");

					UserSession session = new UserSession(account, authToken, userId, firstname, lastname);
					//trigger login event
					de.greenrobot.event.EventBus.getDefault().postSticky(new AccountHolder(session));

					signedIn = true;
					return true;
				}
			}
		}
		
		signedIn = false;
		return false;
	}
	
	public boolean isGooglePlusLinked(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("google.plus:id", null) != null;
	}
	
	public void clearGooglePlusId(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor sed = sp.edit();
		sed.remove("google.plus:id");
		sed.apply();
		
		//trigger login event
		de.greenrobot.event.EventBus.getDefault().postSticky(new AccountHolder(new UserSession()));
	}
}
