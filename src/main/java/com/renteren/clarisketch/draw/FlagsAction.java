package com.renteren.clarisketch.draw;

public class FlagsAction extends DrawAction {

	public boolean primary = false;
	public boolean secondary = false;

	public FlagsAction(boolean primary, boolean secondary) {
		this.primary = primary;
		this.secondary = secondary;
	}
	
}
