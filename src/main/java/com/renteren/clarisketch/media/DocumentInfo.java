/*
 * Plain mutable holder for a document's title, identifiers, badge count, subtitle, flags and
 * privacy value.
 */
package com.renteren.clarisketch.media;

public class DocumentInfo {

	public String title;
	public String sharedId;
	public String ownerId;
	public int badgeCount;

	public String subtitle;

	public int flags;

	public int privacy;
}
