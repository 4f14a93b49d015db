/*
 * Carries a single boolean active state fixed at construction.
 */
package com.renteren.clarisketch.model;

public class ActiveFlag {

	private boolean active;
	
	public ActiveFlag(boolean active) {
		this.active = active;
	}

	public boolean getActive() {
		return active;
	}

}
