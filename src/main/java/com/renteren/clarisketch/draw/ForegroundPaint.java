package com.renteren.clarisketch.draw;

import android.graphics.Paint;

public class ForegroundPaint extends Paint {
	private Layer layer = Layer.Foreground;

	public ForegroundPaint(Paint paint, Layer layer) {
		super(paint);
		setStyle(Style.STROKE);
	}
}
