/*
 * Immutable event carrying a path, an int flags value and a data string, all set once in the
 * constructor.
 */
package com.renteren.clarisketch.model;

public class DocumentUpdateEvent {
	private String path;
	private int flags;
	private String data;

	public DocumentUpdateEvent(String path, int flags, String data) {
		this.path = path;
		this.flags = flags;
		this.data = data;
	}

	public String getPath() {
		return path;
	}

	public int getFlags() {
		return flags;
	}

	public String getData() {
		return data;
	}
}
