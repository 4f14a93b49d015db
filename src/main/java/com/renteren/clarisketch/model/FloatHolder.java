/*
 * Carries a single float value fixed at construction.
 */
package com.renteren.clarisketch.model;

public class FloatHolder {

	private float value;
	
	public FloatHolder(float value) {
		this.value = value;
	}

	public float getValue() {
		return value;
	}
	
}
