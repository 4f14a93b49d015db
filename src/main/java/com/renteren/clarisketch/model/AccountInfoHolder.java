/*
 * Carries one PurchaseHistory given at construction and returns that same object from
 * getAccountInfo.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.account.PurchaseHistory;

public class AccountInfoHolder {

	private PurchaseHistory accountInfo;
	
	public AccountInfoHolder(PurchaseHistory accountInfo) {
		this.accountInfo = accountInfo;
	}

	public PurchaseHistory getAccountInfo() {
		return accountInfo;
	}
	
}
