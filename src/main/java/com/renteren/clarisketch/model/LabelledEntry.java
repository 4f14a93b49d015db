/*
 * Plain mutable record of a title, a subtitle and a nullable Integer count.
 */
package com.renteren.clarisketch.model;

public class LabelledEntry {
	public String title;
	public String subtitle;
	public Integer count;
}
