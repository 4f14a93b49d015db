/*
 * Keeps one PurchaseHistory, given at construction, in a private field.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.account.PurchaseHistory;

public class AccountInfoStore {

	private PurchaseHistory accountInfo;
	
	public AccountInfoStore(PurchaseHistory accountInfo) {
		this.accountInfo = accountInfo;
	}
}
