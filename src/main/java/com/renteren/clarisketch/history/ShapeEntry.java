/*
 * Pairs a recorded shape with an int order that stays 0 until setOrder is called.
 */
package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawPath;

public class ShapeEntry {
	private final DrawPath shape;
	private int order;

	public ShapeEntry(DrawPath shape) {
		this.shape = shape;
	}

	public DrawPath getShape() {
		return shape;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
