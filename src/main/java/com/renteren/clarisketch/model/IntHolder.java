/*
 * Carries a single int value fixed at construction.
 */
package com.renteren.clarisketch.model;

public class IntHolder {
	private int value;
	
	public IntHolder(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
}
