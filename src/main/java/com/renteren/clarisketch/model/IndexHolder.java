/*
 * Carries a single int index fixed at construction.
 */
package com.renteren.clarisketch.model;

public class IndexHolder {
	private int index;
	
	public IndexHolder(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
