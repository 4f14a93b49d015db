/*
 * Mutable holder for one boolean flag, initially disabled.
 */
package com.renteren.clarisketch.draw;

public class FlagHolder {
	public boolean enabled = false;
}
