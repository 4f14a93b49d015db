/*
 * Wraps one stroke in a single LayerBatch so history can undo and redo it, reusing LayerCommand's
 * storage but with its controller calls swapped.
 */
package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawPath;
import com.renteren.clarisketch.draw.DrawingController;
import com.renteren.clarisketch.draw.Layer;
import com.renteren.clarisketch.draw.SketchLayer;

public class AddStrokeCommand extends LayerCommand {
	public AddStrokeCommand(SketchLayer layer, DrawPath stroke) {
		LayerBatch batch = new LayerBatch(layer);
		Layer level = stroke.getLayer();
		// The index is the last slot of the stroke's own layer list, e.g. a layer holding 3
		// foreground shapes gives index 2 for a foreground stroke.
		batch.addShape((level == Layer.Foreground ? layer.getForegroundCount() : layer.getBackgroundCount()) - 1, stroke, level);
		addLayer(batch);
	}

	@Override
	public void undo(DrawingController controller) {
		// Reverses LayerCommand's pairing: undo calls redoInsertions and redo calls
		// undoInsertions.
		controller.redoInsertions(this);
	}

	@Override
	public void redo(DrawingController controller) {
		controller.undoInsertions(this);
	}
}
