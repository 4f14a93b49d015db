/*
 * Keeps one ImageItem, given in the constructor, in a private field.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.ImageItem;

public class DataHolder {

	private ImageItem item;
	
	public DataHolder(ImageItem item) {
		this.item = item;
	}
}
