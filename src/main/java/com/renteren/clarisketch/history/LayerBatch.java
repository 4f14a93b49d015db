package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawPath;
import com.renteren.clarisketch.draw.Layer;
import com.renteren.clarisketch.draw.SketchLayer;

import java.util.ArrayList;

public class LayerBatch {
	private final SketchLayer layer;
	private final ArrayList<ShapeStyle> items = new ArrayList<>();

	public LayerBatch(SketchLayer layer) {
		this.layer = layer;
	}

	public void addShape(int index, DrawPath item, Layer parts) {
		items.add(new ShapeStyle(index, item, parts));
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public SketchLayer getLayer() {
		return layer;
	}

	public Iterable<ShapeStyle> getItems() {
		return items;
	}
}
