/*
 * Keeps a single int value, given at construction, in a private field.
 */
package com.renteren.clarisketch.model;

public class IntStore {
	private int value;
	
	public IntStore(int value) {
		this.value = value;
	}

}
