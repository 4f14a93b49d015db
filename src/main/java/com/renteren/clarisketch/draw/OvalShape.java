/*
 * Draws an ellipse inside the rectangle spanned by two touch points. `addPoint` keeps the first
 * point and the latest point, grows `dirtyRect` and rebuilds a preview `Path` via `addOval`.
 * `commit` replaces the preview with four cubic segments from the points' `getNext()` positions,
 * transformed by the view matrix. It also clears both the preview and the cached bounds, so
 * `getBounds` returns the parent's bounds again. `toData` saves the two corners of `ovalRect` as
 * page type 3.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import com.renteren.curve.BezierPath;
import com.renteren.curve.CubicBezier;
import com.renteren.cache.SketchProto;
import com.renteren.cache.SketchProto.Cache.Floats;
import com.renteren.cache.SketchProto.Cache.Page.PageBuilder;

public class OvalShape extends DrawPath {
	private DrawPoint startPoint = null;
	private DrawPoint endPoint = null;
	
	/**
	 * The rect spanned by start and end, not sorted. The data constructor fills it but leaves the
	 * points null, so a loaded oval's `commit` returns 0. An oval that never got two points saves
	 * (0,0) twice.
	 */
	private RectF ovalRect = new RectF();
	
	private Rect dirtyRect = null;

	public OvalShape(Paint p, Paint back, SketchProto.Cache.Page data) {
		super(p, back, data);

		if (data.getPointsCount() == 2) {
			ovalRect = new RectF(data.getPoints(0).getX(), data.getPoints(0).getY(),
				data.getPoints(1).getX(), data.getPoints(1).getY());
		}

	}

	public OvalShape(Paint p, Layer l) {
		super(p, l);
	}

	// Approximates the ellipse by four cubic segments.
	private ArrayList<CubicBezier> buildOvalSegments(float x, float y, float w, float h) {
		// The well-known constant 4(√2−1)/3 for placing control points when a cubic approximates a
		// quarter ellipse.
		float c = 0.5522848f;

		float hW = c * (w / 2);
		float hH = c * (h / 2);

		float xRight = x + w;
		float yBottom = y + h;
		float xCenter = x + w / 2;
		float yCenter = y + h / 2;

		ArrayList<CubicBezier> segs = new ArrayList<CubicBezier>();
		// The arcs run left, top, right, bottom and back to left. Example: x=0, y=0, w=100, h=50
		// gives hW≈27.6 and hH≈13.8, so the first arc runs from (0,25) to (50,0) with control
		// points (0,11.2) and (22.4,0).
		segs.add(new CubicBezier(x, yCenter, x, yCenter - hH, xCenter - hW, y, xCenter, y));
		segs.add(new CubicBezier(xCenter, y, xCenter + hW, y, xRight, yCenter - hH, xRight, yCenter));
		segs.add(new CubicBezier(xRight, yCenter, xRight, yCenter + hH, xCenter + hW, yBottom, xCenter, yBottom));
		segs.add(new CubicBezier(xCenter, yBottom, xCenter - hW, yBottom, x, yCenter + hH, x, yCenter));
		return segs;
	}

	@Override
	public int commit(SimplifyMode simp, Matrix mat) {
		if (startPoint != null && endPoint != null) {
			int timeStep = 16;

			// Width and height can be negative when the end lies left of or above the start. The
			// arcs then trace the same ellipse, mirrored in order.
			ArrayList<CubicBezier> segs = buildOvalSegments(startPoint.getNext().x, startPoint.getNext().y,
					endPoint.getNext().x - startPoint.getNext().x, endPoint.getNext().y - startPoint.getNext().y);

			shape = new BezierPath(segs);
			shape.transform(mat);

			synchronized (this) {
				path = null;
				dirtyRect = null;
			}
			// Clears the parent's cached bounds under `boundsLock`, so the next `getBounds`
			// recomputes them from the new shape.
			synchronized (boundsLock) {
				bounds = null;
			}
			return timeStep;
		}
		return 0;
	}

	@Override
	public void getBounds(Rect out) {
		synchronized (this) {
			if (dirtyRect != null) {
				out.set(dirtyRect);
				return;
			}
		}
		super.getBounds(out);
	}

	/**
	 **************** MAIN LOGIC ****************
	 ********************************************
	 */

	@Override
	public boolean addPoint(DrawPoint drawP) {
		// Rejected points are ignored
		if(isRejected(drawP)) {
			return false;
		}

		if (startPoint == null) {
			startPoint = drawP;
			points.add(drawP);
			synchronized (this) {
				// Starts the preview rect as the first point, grown outward by the stroke width.
				dirtyRect = new Rect((int)startPoint.x, (int)startPoint.y, (int)startPoint.x, (int)startPoint.y);
				dirtyRect.inset(Math.round(-paint.getStrokeWidth()), Math.round(-paint.getStrokeWidth()));
			}
		} else {
			endPoint = drawP;
			if(points.size() == 1) {
				points.add(drawP);
			}

			synchronized (this) {
				int w = Math.round(paint.getStrokeWidth());
				// Only grows, so the rect keeps every earlier end position of the dragged oval.
				dirtyRect.union((int) endPoint.x - w, (int) endPoint.y - w, (int) endPoint.x + w, (int) endPoint.y + w);
			}
		}

		if (startPoint != null && endPoint != null) {
			ovalRect.set(startPoint.x, startPoint.y, endPoint.x, endPoint.y);

			synchronized (this) {
				if (path == null) {
					path = new Path();
				} else {
					path.reset();
				}
				path.addOval(ovalRect, Path.Direction.CW);

				markBoundsDirty();
			}
		}
		return true;
	}

	/**
	 **************** DATA ****************
	 **************************************
	 */

	@Override
	public PageBuilder toData() {
		PageBuilder data = super.toData();

		if (data != null) {
			data.setType(3);
			// Saves the corners in start/end order, not sorted. The data constructor rebuilds
			// `ovalRect` from the same order.
			data.addPoints(Floats.newBuilder().setX(ovalRect.left).setY(ovalRect.top));
			data.addPoints(Floats.newBuilder().setX(ovalRect.right).setY(ovalRect.bottom));
		}

		return data;
	}
}
