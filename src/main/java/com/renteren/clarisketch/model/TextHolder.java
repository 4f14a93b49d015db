/*
 * Wraps one String text; the constructor does no null check, so null is stored as given.
 */
package com.renteren.clarisketch.model;

public class TextHolder {

	private String text;
	
	public TextHolder(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
