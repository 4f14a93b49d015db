/*
 * Pairs a String key with a DocumentInfo; both fields are final, so neither reference can be
 * reassigned after construction.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.media.DocumentInfo;

public class ItemRef {

	private final DocumentInfo item;
	private final String key;
	
	public ItemRef(String key, DocumentInfo item) {
		this.key = key;
		this.item = item;
	}

	public String getKey() {
		return key;
	}

	public DocumentInfo getItem() {
		return item;
	}
	
}
