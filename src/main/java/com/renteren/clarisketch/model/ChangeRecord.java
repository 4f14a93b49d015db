/*
 * Pairs a page id with whether that page was created or updated.
 */
package com.renteren.clarisketch.model;

public class ChangeRecord {

	public enum ChangeKind {
		Created,
		Updated,
	}
	
	private String pageId;
	private ChangeKind kind;
	
	public ChangeRecord(String pageId, ChangeKind kind) {
		this.pageId = pageId;
		this.kind = kind;
	}

	public String getPageId() {
		return pageId;
	}

	/**
	 * True only for Created; an Updated or null kind gives false.
	 */
	public boolean isCreated() {
		return this.kind == ChangeKind.Created;
	}
	
}
