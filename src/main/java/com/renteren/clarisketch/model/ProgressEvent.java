/*
 * Holds a page id and a page index set at construction.
 */
package com.renteren.clarisketch.model;

public class ProgressEvent {
	private int pageId;
	private int pageIndex;

	public ProgressEvent(int pageId, int pageIndex) {
		this.pageId = pageId;
		this.pageIndex = pageIndex;
	}
}
