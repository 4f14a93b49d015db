/*
 * Pairs a list of ImageInfo items with one DocumentSession group; the list is kept as passed, so
 * the caller's later changes show through getItems.
 */
package com.renteren.clarisketch.model;

import java.util.ArrayList;

import com.renteren.clarisketch.media.DocumentSession;
import com.renteren.language.ImageInfo;

public class SelectionHolder {

	private ArrayList<ImageInfo> items;
	private DocumentSession group;
	
	public SelectionHolder(ArrayList<ImageInfo> items, DocumentSession group) {
		this.items = items;
		this.group = group;
	}

	public ArrayList<ImageInfo> getItems() {
		return items;
	}
	
	public DocumentSession getGroup() {
		return group;
	}
}
