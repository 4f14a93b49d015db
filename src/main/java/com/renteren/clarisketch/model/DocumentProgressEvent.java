/*
 * Pairs a path with an optional timed progress value. The one-argument constructor leaves progress
 * null, and hasProgress then reports false.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.media.TimedValue;

public class DocumentProgressEvent {

	private String path;
	private TimedValue progress = null;
	
	public DocumentProgressEvent(String path) {
		this.path = path;
	}
	
	public DocumentProgressEvent(String path, TimedValue progress) {
		this.progress = progress;
		this.path = path;
	}

	public TimedValue getProgress() {
		return progress;
	}

	public String getPath() {
		return path;
	}
	
	public boolean hasProgress() {
		return progress != null;
	}
}
