/*
 * Wraps one String label; the constructor does no null check, so null is stored as given.
 */
package com.renteren.clarisketch.model;

public class LabelHolder {
	private String label;
	
	public LabelHolder(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

}
