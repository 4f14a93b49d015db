/*
 * Tracks the current user and their purchase history from EventBus events, and after each update
 * checks whether the current time is at or before that user's purchase date. When the
 * user-plus-result key changes, it posts a StringHolder carrying "ano" or "ne". The async
 * StringHolder handler hashes the install id joined with that value and stores the hash in default
 * preferences. The constructor registers with the default bus, and unregister must be called to
 * stop delivery.
 */
package com.renteren.clarisketch.media;

import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.account.PurchaseHistory;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.model.AccountInfoHolder;
import com.renteren.clarisketch.model.ItemSet;
import com.renteren.clarisketch.model.StringHolder;
import com.renteren.language.AppUtils;

import java.util.Date;
import de.greenrobot.event.EventBus;

public class TouchPreference {

	/**
	 * Sentinel user id for a session without identity, so signed-out users still get a result.
	 */
	public static final String NOT_LOGGED_IN = "@@@none@@@";
	private String userId;
	private PurchaseHistory account;
	private String lastSavedValue;

	public TouchPreference() {
		EventBus.getDefault().register(this);
	}

	private void syncTouchPref() {
		if (userId != null && account != null) {
			// For example, a purchase date of tomorrow gives "ano", and one of yesterday gives
			// "ne".
			final boolean purchased = new Date().getTime() <= account.getPurchaseDate(userId).getTime();
			final String key = String.format("%s_%s", userId, purchased ? "ano" : "ne");
			// Deduplicates posts: a repeated "user_ano" key posts nothing, but a new user or a
			// flipped result posts again.
			if (!AppUtils.stringsEqual(key, lastSavedValue)) {
				EventBus.getDefault().post(new StringHolder(purchased ? "ano" : "ne"));
				lastSavedValue = key;
			}
		}
	}

	public void unregister() {
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(AccountHolder event) {
		final UserSession session = event.getProfile();
		userId = session.hasIdentity() ? session.getEmail() : NOT_LOGGED_IN;
		syncTouchPref();
	}

	public void onEvent(AccountInfoHolder event) {
		account = event.getAccountInfo();
		syncTouchPref();
	}

	public void onEvent(ItemSet event) {
		// Falls back to the sentinel only when the set is unset and the current account has no
		// identity.
		if (event.isUnset() && !AppUtils.getAccount().hasIdentity()) {
			userId = NOT_LOGGED_IN;
			syncTouchPref();
		}
	}

	/**
	 * Runs on a background thread and receives every StringHolder, including the ones this class
	 * posts.
	 */
	public void onEventAsync(StringHolder event) {
		final String key = AppUtils.sha1(String.format("%s%s", ClarisketchApplication.getLocalDatabase().getInstallId(), event.getValue()));
		ClarisketchApplication.getDefaultPreferences().edit().putString("open_touch_pref", key).apply();
	}

}
