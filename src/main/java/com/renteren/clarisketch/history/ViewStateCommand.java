package com.renteren.clarisketch.history;

import android.graphics.Matrix;

import com.renteren.clarisketch.draw.DrawingController;
import com.renteren.clarisketch.draw.SketchLayer;

import java.util.ArrayList;

public class ViewStateCommand implements UndoStep {
	private final Matrix matrix;
	private final ArrayList<SketchLayer> elements;
	private final SketchLayer layer;

	public ViewStateCommand(Matrix matrix, ArrayList<SketchLayer> elements, SketchLayer layer) {
		this.matrix = new Matrix(matrix);
		this.elements = new ArrayList<>(elements);
		this.layer = layer;
	}

	public Matrix getMatrix() {
		return matrix;
	}

	@Override
	public void undo(DrawingController controller) {
		controller.restoreView(new Matrix(matrix), new ArrayList<>(elements), layer);
	}

	@Override
	public void redo(DrawingController controller) {
	}
}
