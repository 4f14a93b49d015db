/*
 * Lets an object report whether its work can continue.
 */
package com.renteren.clarisketch.draw;

public interface Continuable {
	public boolean canContinue();
}
