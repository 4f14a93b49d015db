/*
 * Holds two integers, a title and a message, that are set at construction and read back unchanged.
 */
package com.renteren.clarisketch.model;

public class ImportLimitReached {
	private int title;
	private int message;

	public ImportLimitReached(int title, int message) {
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
