/*
 * Builds a polyline point by point, with the last point held as a pending preview until it is
 * committed. Each new point snaps its x or y to any earlier point closer than `snapDistance`. With
 * at least two committed points, a point within `joinDistance` of the first becomes a copy of it
 * and sets `snapped`, which closes the shape. `commit` adds the pending point, maps the points to
 * screen positions through `PolyPoint.resolve`, and rebuilds `shape` from straight segments.
 * `canContinue` adds the pending point without resolving it, and returns false once the shape is
 * closed. Only resolved points are saved, as page type 4.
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

public class PolylineShape extends DrawPath implements Continuable {
	/**
	 * A vertex that is known either by drawing coordinates (`drawPoint`) or, once resolved or
	 * loaded from data, by screen coordinates (`screenPos`). The link fields let a later point
	 * receive a snapped x or y from an earlier point that has not been resolved yet.
	 */
	class PolyPoint {
		// Point in drawing coordinates.
		public DrawPoint drawPoint; 
		
		// Keeps screen coordinates after transform matrix applied. 
		// If it is null, the point was not yet converted to screen
		// coordinates (not resolved); use drawPoint instead.
		public PointF screenPos;

		// Link pointers
		private PolyPoint prevLink;
		private PolyPoint nextLink;

		// Fixed coordinates used when the point gets resolved
		private Float fixedX;
		/**
		 * A snapped coordinate received before this point was resolved. It wins over the matrix
		 * result in `resolve`.
		 */
		private Float fixedY;

		public PolyPoint(PointF pt) {
			screenPos = pt;
		}

		public PolyPoint(DrawPoint dp) {
			drawPoint = dp;
		}

		/**
		 * Measured in drawing coordinates, so both points need a `drawPoint`.
		 */
		public float distanceTo(PolyPoint p) {
			return (float) Math.sqrt(Math.pow(p.drawPoint.x - drawPoint.x, 2) + Math.pow(p.drawPoint.y - drawPoint.y, 2));
		}

		/**
		 * Copies the coordinates only. The links and fixed values are not carried over.
		 */
		public PolyPoint duplicate() {
			PolyPoint duplicated = new PolyPoint(drawPoint.copy());
			duplicated.screenPos = (screenPos != null) ? new PointF(screenPos.x, screenPos.y) : null;
			return duplicated;
		}

		public void setX(float x) {
			if (screenPos != null) {
				screenPos.x = x;
			} else {
				fixedX = x;
			}
		}

		/**
		 * Does nothing once resolved. Otherwise it maps `drawPoint.getNext()` through the matrix
		 * and applies any fixed x/y.
		 */
		public void resolve(Matrix matrix) {
			if (screenPos == null) {
				// Calculate based on transform matrix;
				float[] pos = new float[]{ drawPoint.getNext().x, drawPoint.getNext().y };
				matrix.mapPoints(pos);

				screenPos = new PointF((fixedX != null) ? fixedX : pos[0], (fixedY != null) ? fixedY : pos[1]);

				// Passes the resolved x to the point linked as `prevLink` and the resolved y to
				// the point linked as `nextLink`. If that point is itself unresolved, the value
				// becomes its fixed coordinate, so both snapped vertices end up on the same screen
				// line.
				if (prevLink != null) {
					prevLink.setX(screenPos.x);
				}
				if (nextLink != null) {
					nextLink.setY(screenPos.y);
				}

				// Each link is used once. Clearing them stops a later resolve from overwriting the
				// values again.
				nextLink = null;
				prevLink = null;
			}
		}

		public void setY(float y) {
			if (screenPos != null) {
				screenPos.y = y;
			} else {
				fixedY = y;
			}
		}

		public void setNext(PolyPoint n) {
			nextLink = n;
		}

		public void setPrev(PolyPoint p) {
			prevLink = p;
		}
		
		@Override
		public Object clone()
		{
			return (duplicate());
		}
	}

	private ArrayList<PolyPoint> polyPoints = new ArrayList<PolyPoint>();
	/**
	 * The point currently being dragged. It is drawn in the preview but is not yet part of
	 * `polyPoints`.
	 */
	private PolyPoint pendingPoint = null; // Pending point that is not yet snapped to polyshape

	/**
	 * True when the pending point was replaced by a copy of the first point, which closes the
	 * shape. `canContinue` then returns false.
	 */
	private boolean  snapped = false;

	private final int snapBase = 15;// dp
	private final int joinBase = 30;// dp
	
	/**
	 * Set only by the layer constructor. A shape loaded from data keeps 0 for both, and since the
	 * comparisons are strict, no snapping or joining happens for it.
	 */
	private int snapDistance;
	private int joinDistance;
	
	private Rect dirtyBounds = null;

	public PolylineShape(Paint p, Paint back, SketchProto.Cache.Page data) {
		super(p, back, data);

		// Loaded points only have screen positions, so `resolve` skips them.
		for(int i = 0; i < data.getPointsCount(); ++i) {
			polyPoints.add(new PolyPoint(new PointF(data.getPoints(i).getX(),
		                                         data.getPoints(i).getY())));
		}
	}
	public PolylineShape(Paint p, Layer layer) {
		super(p, layer);

		snapDistance = AppUtils.dpToPx(snapBase);
		joinDistance = AppUtils.dpToPx(joinBase);
	}

	private void transformPoints(Matrix mat) {
		// Set correct screen coordinates
		for (PolyPoint point : polyPoints) {
			// Points resolve in list order, so an earlier point pushes its linked x or y into a
			// later point before that one resolves.
			point.resolve(mat);
		}
	}

	/**
	 * Replaces the preview with a `BezierPath` of straight segments between consecutive screen
	 * positions. A single point gives an empty segment list, and no points give a null shape. It
	 * also clears the preview path, `dirtyBounds` and the cached bounds, so `getBounds`
	 * recomputes.
	 */
	private void rebuildPath() {
		// Collect resulting segments
		if (polyPoints.size() > 0) {
			ArrayList<CubicBezier> segs = new ArrayList<CubicBezier>();

			PolyPoint prevPoint = polyPoints.get(0);
			for (int i = 1; i < polyPoints.size(); i++) {
				PolyPoint nextPoint = polyPoints.get(i);
				segs.add(new CubicBezier(prevPoint.screenPos.x, prevPoint.screenPos.y, nextPoint.screenPos.x, nextPoint.screenPos.y));
				prevPoint = nextPoint;
			}
			shape = new BezierPath(segs);
		} else {
			shape = null;
		}

		synchronized (this) {
			path = null;
			dirtyBounds = null;
		}
		synchronized (boundsLock) {
			bounds = null;
		}
	}

	@Override
	public int commit(SimplifyMode simp, Matrix mat) {
		// Add pending point to curve or ignore
		if (pendingPoint != null) {
			polyPoints.add(pendingPoint);
			transformPoints(mat);

			pendingPoint = null;
			rebuildPath();
		}

		// Returns the number of committed points, whether or not anything was pending.
		return polyPoints.size();
	}

	@Override
	public void getBounds(Rect out) {
		// Return precalculated bounds
		synchronized (this) {
			if (dirtyBounds != null) {
				out.set(dirtyBounds);
				return;
			}
		}
		super.getBounds(out);
	}

	/**
	 * **************** MAIN LOGIC ****************
	 * ********************************************
	 */

	/*
	 * Adds new point to Shape 
	 */
	@Override
	public boolean addPoint(DrawPoint drawP) {
		boolean res = false;

		if (isRejected(drawP)) {
			// Rejected points are ignored
		} else {
			res = true;

			// Drop pending point and create new
			if (polyPoints.size() == 0) {
				// First point
				polyPoints.add(new PolyPoint(drawP));
				points.add(drawP);
				
				synchronized (this) {
					dirtyBounds = new Rect((int) drawP.x, (int) drawP.y, (int) drawP.x, (int) drawP.y);
					dirtyBounds.inset(Math.round(-paint.getStrokeWidth()), Math.round(-paint.getStrokeWidth()));
				}
			} else {
				// This wraps `drawP` itself, so snapping also changes the caller's point.
				pendingPoint = new PolyPoint(drawP);
				if (points.size() == 1) {
					points.add(drawP);
				}

				// Calculate snapping
				synchronized (this) {
					// Snap horizontally and vertically
					for (PolyPoint point : polyPoints) {
						// When several points are close in x, the last one in the list wins.
						// Example: with a snap distance of 45 px, an earlier point (100,200) and a
						// new point (130,400), the x gap of 30 snaps the x to 100, while the y gap
						// of 200 leaves the y alone.
						if (Math.abs(point.drawPoint.x - drawP.x) < snapDistance) {
							pendingPoint.drawPoint.x = point.drawPoint.x;
							
							// Check for new lines at the same x
							if(point.screenPos != null) {
								pendingPoint.setX(point.screenPos.x);
							} else {
								// Link points that are not resolved yet
								point.setPrev(pendingPoint);
							}
						}

						if (Math.abs(point.drawPoint.y - drawP.y) < snapDistance) {
							pendingPoint.drawPoint.y = point.drawPoint.y;

							// Check for new lines at the same y
							if(point.screenPos != null) {
								pendingPoint.setY(point.screenPos.y);
							} else {
								// Link points that are not resolved yet
								point.setNext(pendingPoint);
							}
						}
					}

					// Snap to begining
					if (polyPoints.size() > 1) {
						// Checked after the axis snapping. A close point is swapped for a copy of
						// the first vertex, so the closing edge ends exactly where the shape
						// began.
						PolyPoint firstPoint = polyPoints.get(0);
						if (firstPoint.distanceTo(pendingPoint) < joinDistance) {
							pendingPoint = firstPoint.duplicate();
							snapped = true;
						} else {
							snapped = false;
						}
					}

					synchronized (this) {
						if (dirtyBounds == null) {
							// Committed: start from the bounds of the built shape
							dirtyBounds = new Rect();
							// Once `commit` has cleared the preview rect, growth starts again from
							// the committed shape's bounds.
							super.getBounds(dirtyBounds);
						}
						int w = Math.round(paint.getStrokeWidth());
						dirtyBounds.union((int) pendingPoint.drawPoint.x - w, (int) pendingPoint.drawPoint.y - w, (int) pendingPoint.drawPoint.x + w, (int) pendingPoint.drawPoint.y + w);
					}
				}

				if (layer == Layer.Background) {
					// This changes the shared paint. With one committed point, it draws a thin 1
					// dp outline. From the second committed point on, the style switches to fill
					// only.
					if (polyPoints.size() <= 1) { // Mark as enough points for atleast 1 line
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						paint.setStrokeWidth(AppUtils.dpToPx(1));
					} else {
						if (paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
							paint.setStyle(Paint.Style.FILL);
						}
					}
				}
			}

			// Rebuild the preview path while a point is pending
			if (polyPoints.size() > 0 && pendingPoint != null) {
				synchronized (this) {
					// OPTIMIZE: can use deltas
					if (path == null) {
						path = new Path();
					} else {
						path.reset();
					}

					shape = null;

					// The preview runs through the raw drawing points of every committed vertex
					// and then the pending one. Clearing `shape` keeps the preview in use.
					DrawPoint startingPoint = polyPoints.get(0).drawPoint;
					path.moveTo(startingPoint.x, startingPoint.y);

					for (int i = 1; i < polyPoints.size(); i++) {
						DrawPoint nextPoint = polyPoints.get(i).drawPoint;
						path.lineTo(nextPoint.x, nextPoint.y);
					}

					path.lineTo(pendingPoint.drawPoint.x, pendingPoint.drawPoint.y);
					markBoundsDirty();
				}
			}
		}

		return res;
	}

	/**
	 * **************** DATA ****************
	 * **************************************
	 */

	@Override
	public PageBuilder toData() {
		PageBuilder data = super.toData();

		if (data != null) {
			data.setType(4);

			if (polyPoints != null && polyPoints.size() > 0) {
				synchronized (this) {
					for (PolyPoint point : polyPoints) {
						// Unresolved points, including any added by `canContinue` and not yet
						// committed, are skipped, as is the pending point.
						if(point.screenPos != null) {
							data.addPoints(Floats.newBuilder()
								.setX(point.screenPos.x)
								.setY(point.screenPos.y));
						}
					}
				}
			}
		}

		return data;
	}

	@Override
	public boolean canContinue() {
		boolean res = false;

		// Commit pending point
		if (!snapped) {
			if(pendingPoint != null) {
				polyPoints.add(pendingPoint);
				pendingPoint = null;
			}

			if (dirtyBounds == null && polyPoints.size() > 0) {
				// Points loaded from data have only their resolved position
				PointF firstPoint = polyPoints.get(0).drawPoint != null ? polyPoints.get(0).drawPoint : polyPoints.get(0).screenPos;

				synchronized (this) {
					dirtyBounds = new Rect((int) firstPoint.x, (int) firstPoint.y, (int) firstPoint.x, (int) firstPoint.y);
					for (int i = 1; i < polyPoints.size(); i++) {
						PointF point = polyPoints.get(i).drawPoint != null ? polyPoints.get(i).drawPoint : polyPoints.get(i).screenPos;
						dirtyBounds.union((int) point.x, (int) point.y);
					}
					dirtyBounds.inset(Math.round(-paint.getStrokeWidth()), Math.round(-paint.getStrokeWidth()));
				}
			}
			res = true;
		}

		return res;
	}

	/**
	 * Discards the dragged point and rebuilds the shape from the points already committed.
	 */
	public void dropPendingPoint() {
		pendingPoint = null;
		rebuildPath();
	}

	/**
	 * Counts only committed vertices. The pending point is not included.
	 */
	public boolean hasTwoPoints() {
		return polyPoints.size() == 2;
	}

	public boolean isUnderTwoPoints() {
		return polyPoints.size() < 2;
	}
}
