/*
 * Immutable pair of a page id and an index, fixed at construction.
 */
package com.renteren.clarisketch.model;

public class PageSelection {

	private int pageId;
	private int index;

	public PageSelection(int pageId, int index) {
		this.pageId = pageId;
		this.index = index;
	}

	public int getPageId() {
		return pageId;
	}

	public int getIndex() {
		return index;
	}
}
