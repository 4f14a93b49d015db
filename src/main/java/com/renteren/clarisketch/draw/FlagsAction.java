/*
 * Records whether undo and redo are currently available, as a DrawAction.
 */
package com.renteren.clarisketch.draw;

public class FlagsAction extends DrawAction {

	public boolean canUndo = false;
	public boolean canRedo = false;

	public FlagsAction(boolean canUndo, boolean canRedo) {
		this.canUndo = canUndo;
		this.canRedo = canRedo;
	}
	
}
