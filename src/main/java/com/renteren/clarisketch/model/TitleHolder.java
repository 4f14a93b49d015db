/*
 * Wraps one String title; the constructor does no null check, so null is stored as given.
 */
package com.renteren.clarisketch.model;

public class TitleHolder {

	private String title;
	
	public TitleHolder(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
