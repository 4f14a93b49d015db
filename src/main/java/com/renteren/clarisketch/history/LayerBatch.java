/*
 * Collects shapes that belong to one sketch layer, each with its index and layer level, in the
 * order they were added.
 */
package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawPath;
import com.renteren.clarisketch.draw.Layer;
import com.renteren.clarisketch.draw.SketchLayer;

import java.util.ArrayList;

public class LayerBatch {
	private final SketchLayer layer;
	private final ArrayList<PlacedShape> items = new ArrayList<>();

	public LayerBatch(SketchLayer layer) {
		this.layer = layer;
	}

	/**
	 * Duplicates are kept, and the index is stored as given.
	 */
	public void addShape(int index, DrawPath item, Layer level) {
		items.add(new PlacedShape(index, item, level));
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public SketchLayer getLayer() {
		return layer;
	}

	public Iterable<PlacedShape> getItems() {
		return items;
	}
}
