/*
 * Wraps one String value; the constructor does no null check, so null is stored as given.
 */
package com.renteren.clarisketch.model;

public class StringHolder {
	private String value;

	public StringHolder(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
