/*
 * Draw action owning a copied Matrix and reporting its X scale.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Matrix;

public class TransformAction extends DrawAction {

	public Matrix matrix;

	public TransformAction(Matrix matrix) {
		// Copied, so later edits to the caller's matrix leave this action unchanged.
		this.matrix = new Matrix(matrix);
	}
	
	public float getScale() {
		float scale = 1f;
		if (matrix != null) {
			float[] values = new float[9];
			matrix.getValues(values);
			scale = values[Matrix.MSCALE_X];
		}
		return scale;
	}
}
