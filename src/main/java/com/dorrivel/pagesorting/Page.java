/*
 * Mutable holder for a page's id, name, sort order and place.
 */
package com.dorrivel.pagesorting;

public class Page {

	public int pageId;
	public String name;
	public int sortOrder;
	/**
	 * Starts at NONE because the constructor never sets it.
	 */
	public PageView.Place place = PageView.Place.NONE;

	public Page(int pageId, String name, int sortOrder) {
		this.pageId = pageId;
		this.name = name;
		this.sortOrder = sortOrder;
	}

}
