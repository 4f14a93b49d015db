/*
 * Carries one UserSession, fixed at construction, as a value that can be passed around.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.account.UserSession;

public class AccountHolder {

	private UserSession profile;
	
	public AccountHolder(UserSession profile) {
		this.profile = profile;
	}

	public UserSession getProfile() {
		return profile;
	}
}
