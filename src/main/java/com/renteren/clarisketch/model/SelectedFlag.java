/*
 * Carries a single boolean selected state fixed at construction.
 */
package com.renteren.clarisketch.model;

public class SelectedFlag {
	
	private boolean selected;
	
	public SelectedFlag(boolean selected) {
		this.selected = selected;
	}

	public boolean getSelected() {
		return selected;
	}

}
