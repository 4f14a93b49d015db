/*
 * Translucent red, solid, round-capped stroke paint tagged with the Layer it belongs to; like
 * DashedPaint without the dash.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Color;
import android.graphics.Paint;

public class LayerPaint extends Paint {

	private Layer layer = null;
	
	public LayerPaint(Layer layer) {
		super();
		this.layer = layer;
		applyDefaults();
	}
	
	private void applyDefaults() {
		setColor(Color.RED);
	    // Must follow setColor, which sets alpha from the opaque RED; 64 of 255 is about 25%
	    // opacity.
	    setAlpha(64);
	    setAntiAlias(true);
	    setStyle(Style.STROKE);
	    setStrokeWidth(11f);
	    setStrokeCap(Cap.ROUND);
	    setStrokeJoin(Join.ROUND);
	}
	
	public boolean isBackground() {
		return layer == Layer.Background;
	}

	public boolean isForeground() {
		return layer == Layer.Foreground;
	}
}
