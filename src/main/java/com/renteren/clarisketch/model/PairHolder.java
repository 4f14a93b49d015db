/*
 * Holds two strings, first and second, fixed at construction.
 */
package com.renteren.clarisketch.model;

public class PairHolder {

	private String first;
	private String second;
	
	public PairHolder(String first, String second) {
		this.first = first;
		this.second = second;
	}

	public String getSecond() {
		return second;
	}
}
