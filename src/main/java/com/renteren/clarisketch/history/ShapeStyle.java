package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawPath;
import com.renteren.clarisketch.draw.Layer;

public class ShapeStyle {
	private final int index;
	private final DrawPath item;
	private final Layer parts;

	public ShapeStyle(int index, DrawPath item, Layer parts) {
		this.index = index;
		this.item = item;
		this.parts = parts;
	}

	public int getIndex() {
		return index;
	}

	public DrawPath getItem() {
		return item;
	}

	public Layer getParts() {
		return parts;
	}
}
