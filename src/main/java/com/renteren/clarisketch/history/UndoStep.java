/*
 * Contract for anything CommandHistory can revert and reapply through the controller.
 */
package com.renteren.clarisketch.history;

import com.renteren.clarisketch.draw.DrawingController;

public interface UndoStep {
	void undo(DrawingController controller);

	void redo(DrawingController controller);
}
