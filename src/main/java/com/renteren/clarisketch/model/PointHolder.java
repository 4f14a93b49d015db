/*
 * Keeps a private copy of an Android Point, so later edits to the caller's Point do not show here.
 */
package com.renteren.clarisketch.model;

import android.graphics.Point;

public class PointHolder {
	
	private Point point;
	
	public PointHolder(Point point) {
		this.point = new Point(point);
	}

	public Point getPoint() {
		return point;
	}
}
