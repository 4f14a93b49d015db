/*
 * Collapses a cubic segment's control point onto its nearer end point when the control point lies
 * more than `threshold` times the segment length away from that end. Each ratio checked is also
 * added to static running totals of sum, count and maximum, which `resetStats` clears.
 */
package com.renteren.clarisketch.draw;

import com.renteren.curve.CubicBezier;
import com.renteren.language.AppUtils;

public class SnapHelper {

	private static double sum = 0;
	private static int count = 0;
	private static float max = 0;
	/**
	 * A ratio of control-point distance to chord length, not a pixel distance.
	 */
	private static float threshold = 15;
	
	public static void resetStats() {
		sum = 0;
		count = 0;
		max = 0;
	}
	
	public static void addSample(float sample) {
		// Collect average
		sum += sample;
		count++;
		max = Math.max(sample, max);
	}
	
	// Moves a control point onto its end point when it lies too far away relative to the segment length.
	public static boolean snapSegment(CubicBezier curve) {
		boolean snap = false;
		float length = AppUtils.distance(curve.getStart(), curve.getEnd());
		float dist1 = AppUtils.distance(curve.getStart(), curve.getControl1());
		float dist2 = AppUtils.distance(curve.getEnd(), curve.getControl2());

		// Example: with a chord of 10 and the first control point 200 away from the start, the
		// ratio is 20, which is above 15, so the control point moves to the start.
		float ratio1 = dist1 / length;
		if (ratio1 > threshold) {
			curve.control1X = curve.startX;
			curve.control1Y = curve.startY;
			snap = true;
		}

		float ratio2 = dist2 / length;

		if (ratio2 > threshold) {
			curve.control2X = curve.endX;
			curve.control2Y = curve.endY;
			snap = true;
		}
		
		// Both ratios are recorded whether or not they caused a snap.
		addSample(ratio1);
		addSample(ratio2);
		
		return snap;
	}
}
