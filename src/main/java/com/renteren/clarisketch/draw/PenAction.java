/*
 * Pen-type draw action snapshotting a paint's colour, width and alpha, with a label; the layer
 * shrinks to a foreground flag.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Paint;

public class PenAction extends DrawAction {

	public String label;
	public int color;
	public float strokeWidth;
	public float alpha;
	public boolean foreground;
	public Paint paint;

	public PenAction(Paint paint, Layer layer, String label) {
		type = ActionType.Pen;
		this.paint = paint;
		this.label = label;
		color = paint.getColor();
		strokeWidth = paint.getStrokeWidth();
		// Alpha 0–255 as a fraction, e.g. 64 gives about 0.25.
		alpha = (float)paint.getAlpha() / 255f;
		foreground = layer == Layer.Foreground;
	}
	
	public Layer getLayer() {
		return foreground ? Layer.Foreground : Layer.Background;
	}
}
