/*
 * Callback that receives a DrawAction through its single apply method.
 */
package com.renteren.clarisketch.draw;

public interface ActionListener {
	void apply(DrawAction action);
}
