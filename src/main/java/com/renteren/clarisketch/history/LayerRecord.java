/*
 * Lists the distinct shapes recorded for one SketchLayer, each wrapped in a ShapeEntry.
 */
package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawPath;
import com.renteren.clarisketch.draw.SketchLayer;

import java.util.ArrayList;

public class LayerRecord {
	private final SketchLayer layer;
	private final ArrayList<ShapeEntry> entries = new ArrayList<>();

	public LayerRecord(SketchLayer layer) {
		this.layer = layer;
	}

	public SketchLayer getLayer() {
		return layer;
	}

	public Iterable<ShapeEntry> getEntries() {
		return entries;
	}

	/**
	 * Package-private, so only history classes add entries; a shape already present, compared by
	 * identity, is skipped.
	 */
	void add(DrawPath shape) {
		for (ShapeEntry entry : entries) {
			if (entry.getShape() == shape) return;
		}
		entries.add(new ShapeEntry(shape));
	}
}
