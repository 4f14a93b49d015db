/*
 * Immutable record of a drawing path together with its integer index and the layer level it was
 * placed at.
 */
package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawPath;
import com.renteren.clarisketch.draw.Layer;

public class PlacedShape {
	private final int index;
	private final DrawPath item;
	private final Layer level;

	public PlacedShape(int index, DrawPath item, Layer level) {
		this.index = index;
		this.item = item;
		this.level = level;
	}

	public int getIndex() {
		return index;
	}

	public DrawPath getItem() {
		return item;
	}

	public Layer getLevel() {
		return level;
	}
}
