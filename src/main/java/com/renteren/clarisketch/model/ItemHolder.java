/*
 * Ties an ImageInfo item to a column index and a row index, all three fixed at construction.
 */
package com.renteren.clarisketch.model;

import com.renteren.language.ImageInfo;

public class ItemHolder {

	private int columnIndex;
	private int rowIndex;
	private ImageInfo item;
	
	public ItemHolder(int columnIndex, int rowIndex, ImageInfo item) {
		this.columnIndex = columnIndex;
		this.rowIndex = rowIndex;
		this.item = item;
	}

	public ImageInfo getItem() {
		return item;
	}
}
