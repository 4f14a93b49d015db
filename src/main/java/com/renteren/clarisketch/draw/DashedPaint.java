/*
 * Stroke paint in translucent red with round caps and a dotted dash, tagged with the Layer it
 * draws on.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.renteren.language.DimenParser;

public class DashedPaint extends Paint {

	private Layer layer = null;
	
	public DashedPaint(Layer layer) {
		super();
		this.layer = layer;
		applyDefaults();
	}
	
	private void applyDefaults() {
		setColor(Color.RED);
	    setAlpha(64);
	    setAntiAlias(true);
	    setStyle(Style.STROKE);
	    setStrokeWidth(DimenParser.parse("2pt"));
	    setStrokeCap(Cap.ROUND);
	    setStrokeJoin(Join.ROUND);
	    // Intervals alternate 1 drawn and 5 skipped units from phase 0, and the round caps make
	    // each short dash look like a dot.
	    setPathEffect(new DashPathEffect(new float[] {1, 5}, 0));
	}
	
	public boolean isBackground() {
		return layer == Layer.Background;
	}

	public boolean isForeground() {
		return layer == Layer.Foreground;
	}
}
