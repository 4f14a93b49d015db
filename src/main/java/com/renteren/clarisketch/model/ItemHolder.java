package com.renteren.clarisketch.model;

import com.renteren.common.Item;

public class ItemHolder {

	private int columnIndex;
	private int rowIndex;
	private Item item;
	
	public ItemHolder(int columnIndex, int rowIndex, Item item) {
		this.columnIndex = columnIndex;
		this.rowIndex = rowIndex;
		this.item = item;
	}

	public Item getItem() {
		return item;
	}
}
