/*
 * Wraps one boolean that is fixed at construction and exposed through a getter with no setter.
 */
package com.renteren.clarisketch.model;

public class VisibleFlag {
	
	private boolean visible;
	
	public VisibleFlag(boolean visible) {
		this.visible = visible;
	}

	public boolean getVisible() {
		return visible;
	}

}
