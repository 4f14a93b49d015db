package com.renteren.clarisketch.model;

import java.util.ArrayList;

import com.renteren.clarisketch.media.DocumentSession;
import com.renteren.common.Item;

public class SelectionHolder {

	private ArrayList<Item> items;
	private DocumentSession group;
	
	public SelectionHolder(ArrayList<Item> items, DocumentSession group) {
		this.items = items;
		this.group = group;
	}

	public ArrayList<Item> getItems() {
		return items;
	}
	
	public DocumentSession getGroup() {
		return group;
	}
}
