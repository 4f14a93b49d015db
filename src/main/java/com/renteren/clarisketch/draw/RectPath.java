/*
 * A rectangle drawn by dragging. The first accepted point fixes one corner, and each later point
 * moves the opposite corner, with the live path redrawn as that rectangle. commit turns the two
 * corners into four straight segments. toData saves the page as type 2 along with both corners,
 * which the page constructor reads back into rect. Until commit, bounds come from dirtyRect, which
 * grows to cover every corner position seen while drawing.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renteren.curve.BezierPath;
import com.renteren.curve.CubicBezier;

import java.util.ArrayList;

public class RectPath extends DrawPath {
	
	private DrawPoint startPoint = null;
	private DrawPoint endPoint = null;
	private RectF rect = new RectF();
	/**
	 * Union of stroke-padded boxes around every added point. It only grows, so it also covers
	 * earlier drag positions.
	 */
	private Rect dirtyRect = null;

	public RectPath(Paint fore, Paint back, com.renteren.cache.SketchProto.Cache.Page page) {
        super(fore, back, page);
        // rect is restored only when exactly two points were stored.
        if (page.getPointsCount() == 2)
        	rect = new RectF(page.getPoints(0).getX(), page.getPoints(0).getY(), page.getPoints(1).getX(), page.getPoints(1).getY());
    }

	public RectPath(Paint settings, Layer layer) {
        super(settings, layer);
    }
	
	/**
	 * Builds the edges in order top, right, bottom, left; for example, corners (0,0) and (10,5)
	 * give (0,0)→(10,0)→(10,5)→(0,5)→(0,0).
	 */
	private ArrayList<CubicBezier> toRectSegments(PointF p1, PointF p2) {
		ArrayList<CubicBezier> cs = new ArrayList<CubicBezier>();
		cs.add(new CubicBezier(p1.x, p1.y, p2.x, p1.y));
		cs.add(new CubicBezier(p2.x, p1.y, p2.x, p2.y));
		cs.add(new CubicBezier(p2.x, p2.y, p1.x, p2.y));
		cs.add(new CubicBezier(p1.x, p2.y, p1.x, p1.y));
		return cs;
	}

	@Override
	public int commit(SimplifyMode simplify, Matrix m) {
		int segs = 0;
		if (startPoint != null && endPoint != null) {
			ArrayList<CubicBezier> beziers = toRectSegments(startPoint.getNext(), endPoint.getNext());
			shape = new BezierPath(beziers);
			shape.transform(m);
			synchronized (this) {
				path = null;
				dirtyRect = null;
			}
			synchronized (boundsLock) {
				bounds = null;
			}
			segs = beziers.size();
		}
		return segs;
	}
	
	@Override
	public void getBounds(Rect r) {
		synchronized (this) {
			if (dirtyRect != null) {
				r.set(dirtyRect);
				return;
			}
		}
		super.getBounds(r);
	}
	
	@Override
	public boolean addPoint(DrawPoint p) {
		if (isRejected(p))
        	return false;
		if (startPoint == null) {
			startPoint = p;
			points.add(p);
			synchronized (this) {
				dirtyRect = new Rect((int)startPoint.x, (int)startPoint.y,
						(int)startPoint.x, (int)startPoint.y);
				// A negative inset grows the box by the stroke width on each side.
				dirtyRect.inset(Math.round(-paint.getStrokeWidth()), Math.round(-paint.getStrokeWidth()));
			}
		} else {
			endPoint = p;
			// points holds at most two entries, so pointCount stays at 2 or below; later corner
			// positions update only endPoint.
			if (points.size() == 1)
				points.add(p);
			synchronized (this) {
				int w = Math.round(paint.getStrokeWidth());
				dirtyRect.union((int) endPoint.x - w, (int) endPoint.y - w, (int) endPoint.x + w, (int) endPoint.y + w);
			}
		}
		if (startPoint != null && endPoint != null) {
			rect.set(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
			synchronized (this) {
	    		if (path == null) {
	    			path = new Path();
	    		} else
	    			path.reset();
	    		path.addRect(rect, Path.Direction.CW);
	    		markBoundsDirty();
			}
		}
		return true;
	}
	
	@Override
	public com.renteren.cache.SketchProto.Cache.Page.PageBuilder toData() {
		com.renteren.cache.SketchProto.Cache.Page.PageBuilder builder = super.toData();
		if (builder != null) {
			builder.setType(2);
			// Both corners come from rect, which holds the last dragged corners or those loaded
			// from the page.
			builder.addPoints(com.renteren.cache.SketchProto.Cache.Floats.newBuilder().setX(rect.left).setY(rect.top));
			builder.addPoints(com.renteren.cache.SketchProto.Cache.Floats.newBuilder().setX(rect.right).setY(rect.bottom));
		}
		return builder;
	}
}
