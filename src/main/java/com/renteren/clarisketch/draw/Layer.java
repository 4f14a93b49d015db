/*
 * Two drawing layers, Foreground and Background, that pen commands can target.
 */
package com.renteren.clarisketch.draw;

public enum Layer {
	Foreground,
	Background;
}
