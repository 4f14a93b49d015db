/*
 * Holds an optional array of DocumentSession groups, where null means no groups were given.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.media.DocumentSession;

public class ItemSet {

	private DocumentSession[] groups = null;
	
	public ItemSet() {
	}
	
	public ItemSet(DocumentSession... groups) {
		this.groups = groups;
	}

	public DocumentSession[] getGroups() {
		return groups;
	}

	/**
	 * new ItemSet() leaves groups null and gives true, but new ItemSet(new DocumentSession[0])
	 * stores an empty array and gives false.
	 */
	public boolean isUnset() {
		return groups == null;
	}

	
	
}
