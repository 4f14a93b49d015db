/*
 * Carries a fixed float progress value and a public mutable dirty flag that starts false.
 */
package com.renteren.clarisketch.model;

public class UploadProgressEvent {
	public boolean dirty = false;
	private float progress;
	
	public UploadProgressEvent(float progress) {
		this.progress = progress;
	}

	public float getProgress() {
		return progress;
	}
}
