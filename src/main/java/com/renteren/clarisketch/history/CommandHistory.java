/*
 * Keeps undo steps in a list with a cursor: steps before position are applied, and steps from
 * position on can be redone; every method is synchronized on the history.
 */
package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawingController;

import java.util.ArrayList;

public class CommandHistory {
	private final ArrayList<UndoStep> steps = new ArrayList<>();
	private int position = 0;

	public synchronized boolean canUndo() {
		return position > 0;
	}

	public synchronized boolean canRedo() {
		return position < steps.size();
	}

	public synchronized void add(UndoStep step) {
		while (steps.size() > position) steps.remove(steps.size() - 1);
		steps.add(step);
		position++;
	}

	public synchronized UndoStep undo(DrawingController controller) {
		if (!canUndo()) return null;
		// Pre-decrement picks the last applied step; undo and redo return null when nothing is
		// available.
		UndoStep step = steps.get(--position);
		step.undo(controller);
		return step;
	}

	public synchronized UndoStep redo(DrawingController controller) {
		if (!canRedo()) return null;
		UndoStep step = steps.get(position++);
		step.redo(controller);
		return step;
	}
}
