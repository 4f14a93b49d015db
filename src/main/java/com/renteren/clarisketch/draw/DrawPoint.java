/*
 * A point that can link to one following point and can hold a pressure value, which is the point's
 * distance from the line through two axis points.
 */
package com.renteren.clarisketch.draw;

import android.graphics.PointF;

import com.renteren.language.AppUtils;

public class DrawPoint extends PointF {

	protected DrawPoint next;
	private float pressure;

	public DrawPoint(float x, float y) {
		super(x, y);
	}

	public DrawPoint(PointF point, PointF nextPoint) {
		super(point.x, point.y);
		next = new DrawPoint(nextPoint.x, nextPoint.y);
	}

	public DrawPoint getNext() {
		return next;
	}

	public void setPressure(PointF axis1, PointF axis2) {
		pressure = AppUtils.pointToLineDistance(axis1, axis2, this);
	}

	public float getPressure() {
		return pressure;
	}

	/**
	 * The linked point is rebuilt as a new point from its coordinates, so the copy and the
	 * original never share the same next object.
	 */
	public DrawPoint copy() {
		return next != null ? new DrawPoint(new PointF(x, y), new PointF(next.x, next.y)) : new DrawPoint(x,
				y);
	}

	@Override
	public Object clone() {
		return copy();
	}
}
