/*
 * Holds LayerBatch objects describing shape insertions and passes itself to the controller, which
 * does the actual undo and redo through undoInsertions and redoInsertions.
 */
package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawingController;

import java.util.ArrayList;

public class LayerCommand implements UndoStep {
	private final ArrayList<LayerBatch> batches = new ArrayList<>();

	public void addLayer(LayerBatch batch) {
		batches.add(batch);
	}

	public boolean isEmpty() {
		return batches.isEmpty();
	}

	/**
	 * Returns the live list, so controller code sees the batches directly and can change them.
	 */
	public ArrayList<LayerBatch> getBatches() {
		return batches;
	}

	@Override
	public void undo(DrawingController controller) {
		controller.undoInsertions(this);
	}

	@Override
	public void redo(DrawingController controller) {
		controller.redoInsertions(this);
	}
}
