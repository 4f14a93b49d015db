/*
 * Paint for the pointer, copied from a given paint and always set to stroke, whatever layer is
 * passed.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Paint;

public class PointerPaint extends Paint {
	private Layer layer = Layer.Foreground;

	public PointerPaint(Paint paint, Layer layer) {
		super(paint);
		setStyle(Style.STROKE);
	}
}
