package com.renteren.clarisketch.media;

public class DocumentInfo {

	public String title;
	public String description;
	public String author;
	public String revision;

	public String subtitle;

	public int width;

	public int height;
}
