/*
 * Records a view change: the previous matrix and layer list, the active layer, and a transform
 * with a scale applied to the layers that were in edit mode. Undo applies the inverse transform to
 * those layers and restores the earlier view. Redo reapplies the transform and restores the layer
 * list captured when undo ran, so redo must follow an undo of the same command.
 */
package com.renteren.clarisketch.history;

import android.graphics.Matrix;

import com.renteren.clarisketch.draw.DrawingController;
import com.renteren.clarisketch.draw.SketchLayer;

import java.util.ArrayList;

public class ViewStateCommand implements UndoStep {
	private final Matrix matrix;
	private final ArrayList<SketchLayer> elements;
	private final SketchLayer layer;
	private final Matrix transform;
	private final float scale;
	private final ArrayList<SketchLayer> moved = new ArrayList<>();
	/**
	 * Keeps the caller's live list, unlike elements, so undo can snapshot whatever it holds at
	 * that moment.
	 */
	private final ArrayList<SketchLayer> current;
	private ArrayList<SketchLayer> after;

	public ViewStateCommand(Matrix matrix, ArrayList<SketchLayer> elements, SketchLayer layer, Matrix transform, float scale) {
		this.matrix = new Matrix(matrix);
		this.elements = new ArrayList<>(elements);
		this.layer = layer;
		this.transform = new Matrix(transform);
		this.scale = scale;
		this.current = elements;
		// Only layers in edit mode when the command is built get the transform replayed.
		for (SketchLayer e : elements) if (e.getEditMode()) moved.add(e);
	}

	public Matrix getMatrix() {
		return matrix;
	}

	@Override
	public void undo(DrawingController controller) {
		Matrix inverse = new Matrix();
		transform.invert(inverse);
		// The scale is inverted as well, e.g. a recorded scale of 2 is undone with 0.5.
		for (SketchLayer e : moved) e.transformItems(inverse, 1 / scale);
		// Fills after, which redo reads; CommandHistory only redoes a step it has already undone.
		after = new ArrayList<>(current);
		// Passes copies so the controller never holds the command's own matrix or list, which
		// later undo and redo calls reuse.
		controller.restoreView(new Matrix(matrix), new ArrayList<>(elements), layer);
	}

	@Override
	public void redo(DrawingController controller) {
		for (SketchLayer e : moved) e.transformItems(transform, scale);
		controller.restoreView(new Matrix(matrix), new ArrayList<>(after), layer);
	}
}
