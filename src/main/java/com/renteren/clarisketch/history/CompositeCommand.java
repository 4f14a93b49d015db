/*
 * Groups an erase and any strokes added alongside it into one undo step: recordChange collects
 * erased shapes per layer into LayerRecords, add collects AddStrokeCommands, and undo and redo
 * replay both through the controller in mirrored order.
 */
package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawPath;
import com.renteren.clarisketch.draw.DrawingController;
import com.renteren.clarisketch.draw.Layer;
import com.renteren.clarisketch.draw.SketchLayer;

import java.util.ArrayList;

public class CompositeCommand implements UndoStep {
	public boolean dirty;
	public boolean hasChanges;
	private final ArrayList<LayerRecord> records = new ArrayList<>();
	private final ArrayList<AddStrokeCommand> strokes = new ArrayList<>();

	public void recordChange(SketchLayer layer, int index, DrawPath item, Layer level) {
		LayerRecord record = null;
		// Matches the layer by identity; a layer gets at most one record, since a new one is added
		// only when none matches.
		for (LayerRecord r : records) {
			if (r.getLayer() == layer) record = r;
		}
		if (record == null) {
			record = new LayerRecord(layer);
			records.add(record);
		}
		record.add(item);
		// Both flags are set on every recorded change, and nothing in this class clears them.
		dirty = true;
		hasChanges = true;
	}

	public void add(AddStrokeCommand command) {
		strokes.add(command);
	}

	public boolean isEmpty() {
		// Only erase records count, so a command holding only strokes still reports empty.
		return records.isEmpty();
	}

	public ArrayList<LayerRecord> getRecords() {
		return records;
	}

	@Override
	public void undo(DrawingController controller) {
		controller.undoErase(this);
		// Strokes are undone newest first after the erase is reverted; redo runs the same steps in
		// the opposite order.
		for (int i = strokes.size() - 1; i >= 0; i--) strokes.get(i).undo(controller);
	}

	@Override
	public void redo(DrawingController controller) {
		for (AddStrokeCommand stroke : strokes) stroke.redo(controller);
		controller.redoErase(this);
	}
}
