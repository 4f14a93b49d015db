/*
 * Draw action carrying a single mutable boolean value set at construction.
 */
package com.renteren.clarisketch.draw;

public class BoolAction extends DrawAction {

	public boolean value;

	public BoolAction(boolean value) {
		this.value = value;
	}
}
