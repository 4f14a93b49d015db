/*
 * Immutable event carrying two ints, title and message, set once at construction.
 */
package com.renteren.clarisketch.model;

public class ErrorMessageEvent {
	private int title;
	private int message;

	public ErrorMessageEvent(int title, int message) {
		this.title = title;
		this.message = message;
	}

	public int getTitle() {
		return title;
	}

	public int getMessage() {
		return message;
	}
}
