/*
 * Carries one boolean dirty state, set at construction.
 */
package com.renteren.clarisketch.model;

public class DirtyFlag {
	
	private boolean dirty;
	
	/**
	 * The no-argument form starts clean, with dirty false.
	 */
	public DirtyFlag() {
		this.dirty = false;
	}
	
	public DirtyFlag(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean getDirty() {
		return dirty;
	}

}
