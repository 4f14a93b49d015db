/*
 * Holds a single path string set at construction.
 */
package com.renteren.clarisketch.model;

public class RecordingStoppedEvent {

	private String path;
	
	public RecordingStoppedEvent(String path) {
		this.path = path;
	}
	
}
