/*
 * Draws a straight arrow between two touch points. While the user drags, `addPoint` keeps the
 * first accepted point as the tail and the latest one as the tip. It rebuilds a preview `Path` and
 * grows `dirtyBounds`. `commit` then builds the same outline as Bézier segments from the points'
 * `getNext()` positions, maps them through the view matrix and drops the preview, so `getBounds`
 * falls back to the parent's bounds. Foreground arrows are a line with two barbs. Background
 * arrows are a closed outline whose shaft is one stroke wide. `toData` saves the two end points as
 * page type 5.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;

import com.renteren.curve.BezierPath;
import com.renteren.curve.CubicBezier;
import com.renteren.cache.SketchProto;
import com.renteren.cache.SketchProto.Cache.Floats;
import com.renteren.cache.SketchProto.Cache.Page.PageBuilder;
import com.renteren.language.AppUtils;

public class LineShape extends DrawPath {

	/**
	 * Tail and tip of the arrow in drawing coordinates. Both must be set before any arrow geometry
	 * is built.
	 */
	private DrawPoint  startPoint = null;
	private DrawPoint  endPoint = null;

	/**
	 * Preview bounds, set from the first `addPoint` until `commit` clears them. While set,
	 * `getBounds` returns them instead of the parent's bounds.
	 */
	private Rect dirtyBounds = null;
		
	public LineShape(Paint p, Paint back, SketchProto.Cache.Page data) {
		super(p, back, data);

		// Only a page with exactly two points restores the end points. Any other count leaves both
		// null, so `commit` returns 0 and builds nothing.
		if (data.getPointsCount() == 2) {
			startPoint = new DrawPoint(data.getPoints(0).getX(),
										data.getPoints(0).getY());
			endPoint = new DrawPoint(data.getPoints(1).getX(),
									 data.getPoints(1).getY());
		}
	}
	
	public LineShape(Paint p, Layer layer) {
		super(p, layer);
	}

	/**
	 * Builds the arrow as straight `CubicBezier` segments in drawing coordinates. The caller maps
	 * them through `mat` afterwards.
	 */
	private ArrayList<CubicBezier> buildArrowSegments(Matrix mat, DrawPoint startPoint, DrawPoint endPoint) {
		// The scale is taken from the matrix's first value.
		float[] v = new float[9];
		mat.getValues(v);
		// Sizes are divided by this scale so that they come out at the intended screen size after
		// `shape.transform(mat)`. For example, stroke 4 at scale 2 gives a head of 12 before the
		// transform and 24 after it, which is 6 × 4.
		float scale = v[Matrix.MSCALE_X];

		ArrayList<CubicBezier> segs = new ArrayList<>();
		if(layer == Layer.Foreground) {
			PointF topPoint = new PointF();
			PointF bottomPoint = new PointF();
			// Find arrow head for foregorund.
			float arrowFactor = 6;
			float arrowSize = (arrowFactor * paint.getStrokeWidth()) / scale;
			computeArrowHead(arrowSize, startPoint, endPoint, topPoint, bottomPoint);

			// Arrow shape
			segs.add(new CubicBezier(startPoint.x, startPoint.y, endPoint.x, endPoint.y));
			// The tip segment is listed twice, once out to each barb tip and once back, so both
			// barbs start at the arrow tip.
			segs.add(new CubicBezier(endPoint.x, endPoint.y, topPoint.x, topPoint.y));
			segs.add(new CubicBezier(topPoint.x, topPoint.y, endPoint.x, endPoint.y));
			segs.add(new CubicBezier(endPoint.x, endPoint.y, bottomPoint.x, bottomPoint.y));
		} else {
			PointF topPoint = new PointF();
			PointF bottomPoint = new PointF();
			PointF innerRight = new PointF();
			PointF innerLeft = new PointF();
			PointF bottomRight = new PointF();
			PointF bottomLeft = new PointF();
			// The stroke width becomes the shaft width of the outline, and the head is twice as
			// wide (see `computeArrowOutline`).
			float arrowWidth = (paint.getStrokeWidth()) / scale;
			computeArrowOutline(arrowWidth, startPoint, endPoint,
					topPoint, bottomPoint,
					innerRight, innerLeft,
					bottomRight, bottomLeft);

			// Arrow shape
			segs.add(new CubicBezier(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y));
			segs.add(new CubicBezier(bottomLeft.x, bottomLeft.y, innerLeft.x, innerLeft.y));
			segs.add(new CubicBezier(innerLeft.x, innerLeft.y, bottomPoint.x, bottomPoint.y));

			segs.add(new CubicBezier(bottomPoint.x, bottomPoint.y, endPoint.x, endPoint.y));
			segs.add(new CubicBezier(endPoint.x, endPoint.y, topPoint.x, topPoint.y));
			segs.add(new CubicBezier(topPoint.x, topPoint.y, innerRight.x, innerRight.y));

			segs.add(new CubicBezier(innerRight.x, innerRight.y, bottomRight.x, bottomRight.y));
		}

		return segs;
	}

    /**
     * Rotates `origin` by `angle` degrees about `center` and writes the mapped point into
     * `result`. The input points are left unchanged.
     */
    private void rotateAround(float angle, PointF center, PointF origin, PointF result) {
        Matrix m = new Matrix();
        m.postRotate(angle, center.x, center.y);

        float[] pt = { origin.x, origin.y };
        float[] dst = new float[2];
        m.mapPoints(dst, pt);
        result.set(dst[0], dst[1]);
    }

    /** Computes a three-point arrow head
     */
	private void computeArrowHead(float centerDistance, DrawPoint startPoint, DrawPoint endPoint,
								  PointF topPoint, PointF bottomPoint) {

        // This is the fraction of the line, measured back from the tip, at which the barbs' base
        // point lies. It is capped at 1, so on a line shorter than `centerDistance` the base is
        // the start point. Example: start (0,0), end (100,0) and distance 24 give 0.24, so the
        // base is (76,0).
        float distFactor = Math.min(1f, centerDistance / AppUtils.distance(startPoint, endPoint));
        // Point on the center-line.
        float centerX = endPoint.x - (endPoint.x - startPoint.x) * distFactor;
        float centerY = endPoint.y - (endPoint.y - startPoint.y) * distFactor;

        // The base point is turned ±20 degrees about the tip. Each barb therefore has the same
        // length as the tip-to-base distance, at 20 degrees off the line.
        int delta = 20;
        Matrix m = new Matrix();
        float angle = delta;
        m.postRotate(angle, endPoint.x, endPoint.y);
        float[] pt = { centerX, centerY };
        m.mapPoints(pt);
		topPoint.set(pt[0], pt[1]);

		// The matrix must be reset first. Otherwise the −20° rotation would stack onto the +20°
		// one and land back on the line.
		m.reset();
		angle = -delta;
		m.postRotate(angle, endPoint.x, endPoint.y);
		pt = new float[]{ centerX, centerY };
		m.mapPoints(pt);
		bottomPoint.set(pt[0], pt[1]);
	}

    /** Computes a four-point arrow head -- triangle with a line in the middle, providing
     *  a more 'line'-like arrowhead.
	 */
	private void computeArrowOutline(float centerDistance, DrawPoint startPoint, DrawPoint endPoint,
									 PointF topPoint, PointF bottomPoint,
									 PointF innerRight, PointF innerLeft,
									 PointF bottomRight, PointF bottomLeft) {

		// Same capped fraction as in `computeArrowHead`. Here `centerDistance` is the stroke
		// width, and the head takes up that length at the tip.
		float distFactor = Math.min(1f, centerDistance / AppUtils.distance(startPoint, endPoint));
		// Point on the center-line.
		float centerX = endPoint.x - (endPoint.x - startPoint.x) * distFactor;
		float centerY = endPoint.y - (endPoint.y - startPoint.y) * distFactor;
		PointF center = new PointF(centerX, centerY);

		// Midpoint between the tip and the head's base point. Rotated about the base, it gives the
		// shaft edges, which lie half as far out as the head corners.
		float middleX = endPoint.x - (distFactor / 2.0f) * (endPoint.x - startPoint.x);
		float middleY = endPoint.y - (distFactor / 2.0f) * (endPoint.y - startPoint.y);
		PointF middle = new PointF(middleX, middleY);

		// A point the same half-distance in from the tail. Rotated about the start, it gives the
		// tail corners at the shaft's half-width.
		float startX = startPoint.x + (distFactor / 2.0f) * (endPoint.x - startPoint.x);
		float startY = startPoint.y + (distFactor / 2.0f) * (endPoint.y - startPoint.y);
		PointF startMiddle = new PointF(startX, startY);

		// Example: start (0,0), end (100,0), width 4. The base is (96,0), so the head corners are
		// (96,±4), the inner corners (96,±2) and the tail corners (0,±2). The shaft is 4 wide and
		// the head is 8 wide.
		rotateAround(90, center, endPoint, topPoint);
		rotateAround(-90, center, endPoint, bottomPoint);
		rotateAround(90, center, middle, innerRight);
		rotateAround(-90, center, middle, innerLeft);
		rotateAround(90, startPoint, startMiddle, bottomRight);
		rotateAround(-90, startPoint, startMiddle, bottomLeft);
	}

	@Override
	public int commit(SimplifyMode simp, Matrix mat) {
		int timeStep = 0;
		if (startPoint != null && endPoint != null) {

			// Uses each point's `getNext()` position, not its raw x/y as the preview does.
			ArrayList<CubicBezier> segs = buildArrowSegments(mat, startPoint.getNext(), endPoint.getNext());

			shape = new BezierPath(segs);
			shape.transform(mat);
			// A committed arrow reports 16 as its time step. Without both points it reports 0 and
			// nothing changes.
			timeStep = 16;
			// Dropping the preview path and bounds together means that drawing and `getBounds`
			// both switch to the committed `shape`.
			synchronized (this) {
				path = null;
				dirtyBounds = null;
			}
			markBoundsDirty();
		}
		return timeStep;
	}

	@Override
	public void setEndTime(int time) {
		// A background arrow ends at its own start time, so it spans no time at all.
		if (layer == Layer.Foreground) {
			super.setEndTime(time);
		} else {
			// Abort all background shapes.
			super.setEndTime(getStartTime());
		}
	}

	@Override
	public void getBounds(Rect out) {
		synchronized (this) {
			if (dirtyBounds != null) {
				out.set(dirtyBounds);
				return;
			}
		}
		super.getBounds(out);
	}

	@Override
	public boolean isBackground() {
		// Always false, whatever layer the arrow was created on.
		return false;
	}
	/**
	 **************** MAIN LOGIC ****************
	 ********************************************
	 */

	/* 
	 * Adds new point to Shape 
	 */
	@Override
    public boolean addPoint(DrawPoint drawP) {
		// Rejected points are ignored
        if(isRejected(drawP))
			return false;
		
		// If new shape started, set start point
		if (startPoint == null) {
			// The first accepted point is kept as the tail and as the first entry in `points`.
			startPoint = drawP;
			points.add(drawP);

			synchronized (this) {
				dirtyBounds = new Rect((int) startPoint.x, (int) startPoint.y, (int) startPoint.x, (int) startPoint.y);
				// A negative inset grows the one-pixel rect by the stroke width on every side.
				dirtyBounds.inset(Math.round(-paint.getStrokeWidth()), Math.round(-paint.getStrokeWidth()));
			}
		} else { // Update end point
			endPoint = drawP;
			// `points` only receives the first tip. Later drags move `endPoint` but are not added
			// to the list.
			if (points.size() == 1) {
				points.add(drawP);
			}

			synchronized (this) {
				int w = Math.round(paint.getStrokeWidth());
				// The rect only grows, so it still covers every earlier tip position of the
				// preview.
				dirtyBounds.union((int) endPoint.x - w, (int) endPoint.y - w, (int) endPoint.x + w, (int) endPoint.y + w);
			}
		}

		// Update arrow and dirty rect if both points available
		if (startPoint != null && endPoint != null) {
			synchronized (this) {
				// The preview `Path` object is reused after `commit` has nulled it.
				if (path == null) {
					path = new Path();
				} else {
					path.reset();
				}

				if(layer == Layer.Foreground) {
					path.moveTo(startPoint.x, startPoint.y);
					path.lineTo(endPoint.x, endPoint.y);
					PointF topPoint = new PointF();
					PointF bottomPoint = new PointF();
					// Find arrow head
					float arrowSize = 6 * paint.getStrokeWidth();
					computeArrowHead(arrowSize, startPoint, endPoint, topPoint, bottomPoint);
					path.moveTo(topPoint.x, topPoint.y);
					path.lineTo(endPoint.x, endPoint.y);
					path.lineTo(bottomPoint.x, bottomPoint.y);
				} else {
					PointF topPoint = new PointF();
					PointF bottomPoint = new PointF();
					PointF innerRight = new PointF();
					PointF innerLeft = new PointF();
					PointF bottomRight = new PointF();
					PointF bottomLeft = new PointF();
					float arrowWidth = paint.getStrokeWidth();
					computeArrowOutline(arrowWidth, startPoint, endPoint,
										topPoint, bottomPoint,
										innerRight, innerLeft,
										bottomRight, bottomLeft);

					// Arrow shape
					path.moveTo(bottomRight.x, bottomRight.y);
					path.lineTo(bottomLeft.x, bottomLeft.y);
					path.lineTo(innerLeft.x, innerLeft.y);
					path.lineTo(bottomPoint.x, bottomPoint.y);

					path.lineTo(endPoint.x, endPoint.y);
					path.lineTo(topPoint.x, topPoint.y);
					path.lineTo(innerRight.x, innerRight.y);

					path.lineTo(bottomRight.x, bottomRight.y);
				}

				markBoundsDirty();
			}
		}

		return true;
	}


	@Override
	public Layer getLayer() {
		// Reports Foreground even when the `layer` field, which selects the outline style, is
		// Background.
		return Layer.Foreground;
	}

	/**
	 **************** DATA ****************
	 **************************************
	 */

	@Override
	public PageBuilder toData() {
		PageBuilder data = super.toData();

		if (data != null) {
			data.setType(5);

			// Without both points, the page is saved with no points. The data constructor then
			// restores neither end.
			if (startPoint != null && endPoint != null) {
				data.addPoints(Floats.newBuilder()
					.setX(startPoint.x)
					.setY(startPoint.y));

				data.addPoints(Floats.newBuilder()
					.setX(endPoint.x)
					.setY(endPoint.y));
			}
		}
		
		return data;
	}
}
