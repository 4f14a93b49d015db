/*
 * Pairs an Android PointF with an integer index; both are set once in the constructor and only
 * read afterwards, and the PointF reference is stored as passed.
 */
package com.renteren.clarisketch.model;

import android.graphics.PointF;

public class PointWithIndex {
	private PointF point;
	private int index;
	
	public PointWithIndex(PointF point, int index) {
		this.index = index;
		this.point = point;
	}

	public PointF getPoint() {
		return point;
	}

	public int getIndex() {
		return index;
	}

}
