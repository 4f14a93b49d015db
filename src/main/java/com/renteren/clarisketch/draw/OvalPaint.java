/*
 * Paint for ovals, copied from a given paint: it fills on the background layer and strokes on any
 * other layer.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Paint;

public class OvalPaint extends Paint {
	private Layer layer;

	public OvalPaint(Paint paint, Layer layer) {
		super(paint);
		this.layer = layer;
		if (this.layer == Layer.Background) {
			setStyle(Style.FILL);
		} else {
			setStyle(Style.STROKE);
		}
	}
}
