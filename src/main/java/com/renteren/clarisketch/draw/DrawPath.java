/*
 * A single stroke on the drawing timeline. While the user draws, addPoint collects points into a
 * polyline Path under the object's monitor. commit then simplifies those points and fits them into
 * a BezierPath shape, which drawing, hit tests and toData use from then on. A path can also be
 * rebuilt from a stored cache page. Bounds are cached and recomputed lazily under boundsLock after
 * markBoundsDirty. play either fades the shape in or reveals it progressively, and resetPlay
 * clears the state that playback keeps between frames.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import com.renteren.curve.BezierPath;
import com.renteren.curve.CubicBezier;
import com.renteren.curve.PathSimplifier;
import com.renteren.curve.PathSmoother;
import com.renteren.language.AppUtils;

import java.util.ArrayList;

public class DrawPath implements com.renteren.clarisketch.draw.TimelineItem {

	public enum SimplifyMode { None, Points, Bezier }
	
	/**
	 * Shared by every instance, so a change to one of these static paints affects all paths.
	 */
	public static Paint highlightPaint = createHighlightPaint();;
	public static Paint pointPaint = createPointPaint();
	/**
	 * Source of uid values: each constructor takes the current value and then increments it, so
	 * ids start at 0 and rise by one per path created.
	 */
	private static int nextId = 0;
	public static Paint scratchPaint = new Paint();
	public static Paint scratchPaint2 = new Paint();
	public static Paint scratchPaint3 = new Paint();
	/**
	 * This and the two timing fields below are durations in milliseconds from
	 * SystemClock.elapsedRealtime, measured by the last commit call that fitted curves.
	 */
	protected long fitTimeMs;
	
	/**
	 * The alpha of paint, captured when fadePaint is created; the fade scales from this value
	 * rather than from full opacity.
	 */
	private int fadeAlpha;
	
	/**
	 * Raw input points gathered while drawing; commit clears them once it has built a shape from
	 * more than two points.
	 */
	protected ArrayList<DrawPoint> points = new ArrayList<DrawPoint>();
	protected int savedCount = 0;
	private long lastTimeMillis;
	/**
	 * The fitted curve; once it is non-null, drawing, hit tests, playback and toData all work from
	 * it instead of path.
	 */
	protected BezierPath shape = null;
	/**
	 * Live polyline built by addPoint; commit sets it back to null after fitting.
	 */
	protected Path path = null;
	/**
	 * Partial path grown point by point during progressive playback.
	 */
	private Path playPath = null;
	protected Rect bounds = null;
	protected boolean boundsDirty;
	protected Object boundsLock = new Object();
	protected com.renteren.clarisketch.draw.Layer layer;
	private int uid = 0;
	private int startTime = 0;
	private int endTime = 0;
	/**
	 * Time after which the path is no longer drawn; 0 or less means there is no upper limit.
	 */
	private int cutoff = 0;
	public boolean hidden = false;
	private Rect tmpRect = new Rect();
	/**
	 * Number of sampledPoints already appended to playPath, so each frame only adds the new ones.
	 */
	private int playIndex = 0;
	private Paint fadePaint = null;
	protected Paint paint;
	/**
	 * Filled by PathSmoother.smooth during commit and cleared before each fit.
	 */
	protected ArrayList<String> labels = new ArrayList<String>();
	/**
	 * The shape converted to points on the first progressive play call; it stays cached until
	 * resetPlay.
	 */
	private ArrayList<DrawPoint> sampledPoints;
	protected long simplifyTimeMs;
	protected long totalTimeMs;
	
    private boolean initialized = false;

	/**
	 * Restores a committed path from a cache page: the shape is decoded from the page, and the
	 * page's layer chooses which paint is copied, with BACK selecting the background paint and any
	 * other value the foreground one.
	 */
	public DrawPath(Paint fore, Paint back, com.renteren.cache.SketchProto.Cache.Page page) {
        uid = nextId++;
        shape = new BezierPath(page);
        layer = (page.hasLayer() && page.getLayer() == com.renteren.cache.SketchProto.Cache.Layer.BACK)
        		? com.renteren.clarisketch.draw.Layer.Background : com.renteren.clarisketch.draw.Layer.Foreground;
        
        switch (layer) {
        case Background:
        	paint = new Paint(back);
        	break;
        case Foreground:
        	paint = new Paint(fore);
        } 
    	// Stored values override the defaults of the copied paint
        if (page.hasColor()) paint.setColor(page.getColor());
        // Only the presence of a fill colour is checked; the paint keeps the colour set just
        // above.
        if (page.hasFillColor()) paint.setStyle(Paint.Style.FILL);
        if (page.hasStrokeWidth()) paint.setStrokeWidth(page.getStrokeWidth());
        if (page.hasStartTime()) startTime = page.getStartTime();
        if (page.hasEndTime()) endTime = page.getEndTime();
        if (page.hasCutoff()) cutoff = page.getCutoff();
        // Stored bounds are reused as they are, because boundsDirty starts false and getBounds
        // only recomputes when it is set.
        if (page.hasBounds()) {
    		com.renteren.cache.SketchProto.Cache.Bounds b = page.getBounds();
    		bounds = new Rect(b.getLeft(), b.getTop(), b.getRight(), b.getBottom());
        }
    }
	
	/**
	 * Creates an empty path for live drawing; shape stays null until commit.
	 */
	public DrawPath(Paint settings, com.renteren.clarisketch.draw.Layer layer) {
		paint = new Paint(settings);
		this.layer = layer;
        uid = nextId++;
    }
	
	/**
	 * The first point starts the play path and each later point extends it with a straight line.
	 */
	private void extendPlayPath(DrawPoint p) {
		synchronized (this) {
			if (playPath == null) {
				playPath = new Path();
				playPath.moveTo(p.x, p.y);
			} else {
				playPath.lineTo(p.x, p.y);
			}
		}
	}
	
	/**
	 * A thin red stroke at alpha 64 of 255, drawn translucently.
	 */
	private static Paint createHighlightPaint() {
		Paint p = new Paint();
	    p.setColor(Color.RED);
	    p.setStrokeWidth(0.5f);
	    p.setAntiAlias(true);
	    p.setAlpha(64);
	    p.setStrokeCap(Paint.Cap.ROUND);
	    p.setStyle(Paint.Style.STROKE);
	    return p;
	}
	
	private static Paint createPointPaint() {
		Paint p = new Paint();
	    p.setColor(Color.BLACK);
	    p.setStrokeWidth(1f);
	    p.setAntiAlias(true);
	    p.setStrokeCap(Paint.Cap.ROUND);
	    p.setStyle(Paint.Style.FILL);
	    return p;
	}
	
	/**
	 * Returns the number of bezier segments built. With two or fewer points nothing is fitted, and
	 * points and path are left as they are, so the returned value is the raw point count.
	 */
	public int commit(SimplifyMode simplify, Matrix m) {
		ArrayList<CubicBezier> beziers;
		long startTime = SystemClock.elapsedRealtime();
		int count;
    	
		if (pointCount() > 2) {
    		beziers = new ArrayList<CubicBezier>();
    		ArrayList<DrawPoint> orig = new ArrayList<DrawPoint>();
			synchronized (this) {
				// Copies each point's getNext() value under the lock so that a concurrent addPoint
				// cannot change the list while it is being read.
				for (DrawPoint p : points) orig.add(p.getNext());
			}
    		long start = SystemClock.elapsedRealtime();
    		ArrayList<DrawPoint> simplified = PathSimplifier.simplify(orig, 0.5);
    		simplifyTimeMs = SystemClock.elapsedRealtime() - start;
    		try {
    			start = SystemClock.elapsedRealtime();
    			labels.clear();
				PathSmoother.smooth(simplified, beziers, labels);
				fitTimeMs = SystemClock.elapsedRealtime() - start;
				shape = new BezierPath(beziers);
			} catch (Exception e) {
				if (beziers.isEmpty()) {
					if (simplified.size() > 1)
						beziers.add(new CubicBezier(simplified.get(0).x,
									simplified.get(0).y, simplified.get(1).x, simplified.get(1).y));
					else if (simplified.size() > 0)
						beziers.add(new CubicBezier(simplified.get(0).x,
								simplified.get(0).y, simplified.get(0).x, simplified.get(0).y));
				}
				shape = new BezierPath(beziers);
			}
    		// The fitted shape is mapped through the caller's matrix before it replaces the live
    		// path.
    		shape.transform(m);
    		synchronized (this) {
    			path = null;
			}
    		points.clear();
    		count = beziers.size();
    	} else {
    		count = pointCount();
    	}
		// Forces getBounds to measure the new shape on its next call.
		markBoundsDirty();
		totalTimeMs = SystemClock.elapsedRealtime() - startTime;
		return count;
	}
	
	public void markBoundsDirty() {
		synchronized (boundsLock) {
			boundsDirty = true;
		}
	}
	
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Applies the matrix to a committed shape and multiplies the stroke width by scaleDiff; for
	 * example, width 4 with scaleDiff 0.5 becomes 2. Bounds are marked dirty even when there is no
	 * shape.
	 */
	public void scale(Matrix m, float scaleDiff) {
		if (shape != null) {
			shape.transform(m);
			if (paint != null && scaleDiff != 1f)
				paint.setStrokeWidth(paint.getStrokeWidth() * scaleDiff);
		}
		markBoundsDirty();
	}
	
	// Takes this before boundsLock, in the order addPoint() takes them.
	public synchronized void getBounds(Rect r) {
		// The bounds source is chosen in this order: the shape, then the live path. With neither,
		// the result is an empty rect at the origin.
		synchronized (boundsLock) {
			if (bounds == null || boundsDirty) {
				RectF f = new RectF();
				if (shape != null) {
					// The shape receives floor(width)+1 as a margin and the result is grown by the
					// width on each side; for example, width 2.5 passes 3 and then adds 2.5 around
					// it.
					shape.computeBounds(f, (int)(Math.floor(paint.getStrokeWidth()) + 1));
					f.inset(-paint.getStrokeWidth(), -paint.getStrokeWidth());
				} else if (path != null) {
					int pc = pointCount();
					// A single point has no area, so a 2x2 box centred on it is used; with zero
					// points f stays empty.
					if (pc > 1) {
						path.computeBounds(f, false);
						f.inset(-paint.getStrokeWidth(), -paint.getStrokeWidth());
					} else if (pc == 1) {
						synchronized (this) {
							PointF p = points.get(0);
							f = new RectF(p.x - 1f, p.y - 1f, p.x + 1f, p.y + 1f);
						}
					}
				}
				bounds = new Rect();
				// roundOut rounds outward so that fractional edges are never clipped.
				f.roundOut(bounds);
				boundsDirty = false;
			}
			r.set(bounds);
		}
	}

	public void draw(DrawContext context) {
    	// Draws only when context.time is strictly after endTime and not beyond a positive cutoff.
    	if (context.time <= endTime || context.time > (cutoff > 0 ? cutoff : Integer.MAX_VALUE)) return;
    	
    	if (shape != null) {
    		context.canvas.drawPath(shape, paint);
    	} else {
			synchronized (this) {
	    		if (path != null) context.canvas.drawPath(path, paint);
			}
    	}
	}
	
	public boolean isBackground() {
		return layer == Layer.Background;
	}
	
	/**
	 * The cheap bounds check runs first. A path that has not been committed always misses, because
	 * the exact test needs a shape.
	 */
	public boolean hitTest(float radius, Point p) {
		Rect r = new Rect();
		getBounds(r);
		return r.contains(p.x, p.y) && shape != null && shape.hitTestRadius(radius, p);
	}
	
	/**
	 * Returns false, after resetting playback, when absMilli is outside the path's time window.
	 * When start and end times are equal, the shape fades in over the default duration; otherwise
	 * the shape is revealed progressively along its length.
	 */
	public boolean play(Canvas canvas, int absMilli) {
		if (startTime == endTime) {
			if (absMilli < getMinTime() || absMilli > getMaxTime()) {
				resetPlay();
				return false;
			}
			// Fraction of the window that has elapsed; for example, with a window from 1000 to
			// 3000, at 2500 the value is 1 - 500/2000 = 0.75.
			float alpha = 1 - (float)(getMaxTime() - absMilli) / (getMaxTime() - getMinTime());
			alpha = Math.min(1, Math.max(0, alpha));
			if (alpha < 0 || alpha > 1) {
				resetPlay();
				return false;
			}
			synchronized (this) {
				// On the first frame the paint is copied and its alpha remembered, so later frames
				// only change fadePaint's alpha.
				if (fadePaint == null) {
		    		fadePaint = new Paint(paint);
		    		fadeAlpha = paint.getAlpha();
		    	}
				// For example, a paint alpha of 200 at fraction 0.75 gives an alpha of 150.
				fadePaint.setAlpha(Math.round(alpha * (float)fadeAlpha));
				if (shape == null || fadePaint == null) {
					Log.e("clarisketch", String.format("[DrawPath.play()] %s is null.", (shape != null ? "" : "path,") + (fadePaint != null ? "" : "fadePaint")));
					return true;
				}
				canvas.drawPath(shape, fadePaint);
				return true;
			}
		} else {
			if (absMilli < getMinTime() || absMilli > getMaxTime()) {
				resetPlay();
				return false;
			}
			// Progressively reveal the path over its time span
			float alpha = 1 - (float)(getMaxTime() - absMilli) / (getMaxTime() - getMinTime());
			if (alpha < 0 || alpha > 1) {
				resetPlay();
				return false;
			}
			if (sampledPoints == null) {
				if (shape == null) {
					Log.e("clarisketch", String.format("[DrawPath.play().2] path is null."));
					return false;
				}
				sampledPoints = shape.toDrawPoints();
				playIndex = 0;
			}
			// Number of sampled points to show, clamped to the list size; for example, 40 points
			// at 0.75 gives 30. Only points from playIndex onward are appended, so each frame
			// extends the existing path rather than rebuilding it.
			int playIndexNew = (int)Math.min(sampledPoints.size(), Math.max(alpha * (float)sampledPoints.size(), 0));
			for (int i = playIndex; i < playIndexNew; i++) {
				extendPlayPath(sampledPoints.get(i));
			}
			playIndex = playIndexNew;
			synchronized (this) {
				// Before any point has been appended nothing is drawn, but the call still reports
				// true.
				if (playPath == null) return true;
				canvas.drawPath(playPath, paint);
				return true;
			}
		}
	}

	/**
	 * The bounds are mapped through the matrix and grown by 30 pixels on each side as touch slack
	 * before the exact shape test runs.
	 */
	public boolean hitTestTransformed(Matrix matrix, Point p) {
		Rect bounds = new Rect();
    	getBounds(bounds);
    	RectF transformed = new RectF();
		matrix.mapRect(transformed, new RectF(bounds));
		transformed.inset(-30, -30);
		return transformed.contains(p.x, p.y) && shape != null && shape.hitTestMatrix(matrix, p);
	}

	public boolean intersects(PointF startPoint, PointF endPoint) {
		return shape != null && shape.intersects(startPoint, endPoint);
	}

	@Override
	public int getId() {
		return uid;
	}

	/**
	 * A rejected point is dropped and the call returns false. An accepted point extends the live
	 * path and marks the bounds dirty; boundsLock is taken while the monitor is held.
	 */
	public boolean addPoint(DrawPoint p) {
		if (isRejected(p))
        	return false;
		synchronized (this) {
			points.add(p);
    		if (path == null) {
    			path = new Path();
    	        path.moveTo(p.x, p.y);
    		} else {
    			path.lineTo(p.x, p.y);
    		}
    		markBoundsDirty();
		}
		return true;
	}

	public com.renteren.clarisketch.draw.Layer getLayer() {
		return layer;
	}
	
	public void setStartTime(int absMilli) {
    	startTime = absMilli;
    }
	
	/**
	 * Only the second point is checked, when exactly one point is stored. It is rejected if it
	 * lies on the same row or column as the first and arrives within 200 ms of the previous call,
	 * or if it is more than 100 dp away. lastTimeMillis is updated on every call, including calls
	 * for rejected points.
	 */
	protected boolean isRejected(DrawPoint p) {
		long t = System.currentTimeMillis();
		boolean rejected = false;
		if (points.size() == 1) {
			float lastX = points.get(0).x;
			float lastY = points.get(0).y;
			// Ignore perpendicular lines within 200 ms
        	float xDiff = lastX - p.x, yDiff = lastY - p.y;
	        if ((xDiff == 0 || yDiff == 0) && t - lastTimeMillis < 200) {
				Log.w("clarisketch", "Perpendicular path! Ignoring.");
				rejected = true;
			} else if (Math.abs(AppUtils.distance(points.get(0), p)) > AppUtils.dpToPx(100f)) {
				Log.w("clarisketch", "Too long path! Ignoring.");
				rejected = true;
			}
		}
		lastTimeMillis = t;
		return rejected;
	}

	public int pointCount() {
		synchronized (this) {
			return points.size();
		}
	}

	/**
	 * Returns null for a path without a shape, that is, one that has not been committed or loaded.
	 */
	public com.renteren.cache.SketchProto.Cache.Page.PageBuilder toData() {
		com.renteren.cache.SketchProto.Cache.Page.PageBuilder builder = null;
		if (shape != null) {
			builder = shape.encode();
			builder.setStartTime(startTime);
			builder.setEndTime(endTime);
			builder.setCutoff(cutoff);
			builder.setColor(paint.getColor());
			builder.setStrokeWidth(paint.getStrokeWidth());
			// FILL style is saved as a fill colour equal to the paint colour, which the page
			// constructor turns back into FILL style.
			if (paint.getStyle() == Paint.Style.FILL) builder.setFillColor(paint.getColor());
			builder.setLayer(layer == Layer.Foreground ? com.renteren.cache.SketchProto.Cache.Layer.FORE : com.renteren.cache.SketchProto.Cache.Layer.BACK);
			// Bounds are written only when they are cached and up to date.
			if (!boundsDirty && bounds != null) {
				com.renteren.cache.SketchProto.Cache.Bounds.BoundsBuilder boundsBuilder = com.renteren.cache.SketchProto.Cache.Bounds.newBuilder();
				boundsBuilder.setLeft(bounds.left); boundsBuilder.setTop(bounds.top); boundsBuilder.setRight(bounds.right); boundsBuilder.setBottom(bounds.bottom);
				builder.setBounds(boundsBuilder.build());
			}
		}
		return builder;
	}

	@Override
	public int getStartTime() {
		return startTime;
	}
	
	@Override
	public int getEndTime() {
		return endTime;
	}
	
	@Override
	public int getMinTime() {
		return startTime;
	}
	
	// Items without a time span get a default duration
	@Override
	public int getMaxTime() {
		return endTime == startTime ? endTime + com.renteren.language.AppConstants.DEFAULT_DURATION : endTime;
	}

	public void setCutoff(int cutoff) {
		this.cutoff = cutoff;
		
	}

	@Override
	public int getCutoff() {
		return cutoff;
	}
	
	@Override
	public boolean hasCutoff() {
		return cutoff > 0;
	}

	/**
	 * The next play call starts the fade or the reveal from the beginning and samples the shape
	 * again.
	 */
	public void resetPlay() {
		synchronized (this) {
			fadePaint = null;
			sampledPoints = null;
			playPath = null;
		}
	}
}
