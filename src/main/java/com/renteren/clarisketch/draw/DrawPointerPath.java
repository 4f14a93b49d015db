/*
 * Records a pointer trail as timestamped points and draws it as a tail that narrows and fades,
 * both while drawing live and during playback. Timestamps come from getElapsedTime, so they only
 * line up with the path's times after setStartTime has set startClock. addPointer appends points
 * under the object lock and sets hasNewPoints. drawSegments renders the trail for a given time.
 * commit fits bezier curves into shape and clears hasNewPoints. When the path is built from saved
 * data, initPoints rebuilds the timestamped points from the stored shape.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Log;

import com.renteren.curve.BezierPath;
import com.renteren.curve.CubicBezier;
import com.renteren.curve.PathSimplifier;
import com.renteren.curve.PathSmoother;

import java.util.ArrayList;

public class DrawPointerPath extends DrawPath {
	private PointerPoint prevPoint = new PointerPoint();
	private PointerPoint nextPoint = new PointerPoint();
	private Paint segmentPaint = new Paint();
	private PointF tail1 = new PointF();
	private PointF tail2 = new PointF();
	private PointF offset1 = new PointF();
	private PointF offset2 = new PointF();
	private PointF lastVisible = new PointF();
	/**
	 * How long a segment stays visible, in milliseconds, after its start point's timestamp;
	 * getMaxTime adds it so playback lasts until the tail has faded.
	 */
	private int tailLength = 1000;
	private Path segmentPath = new Path();
	private long lastTime;
	/**
	 * Set by addPointer and cleared by commit; while it is true, the live dot is drawn and
	 * drawSegments reports that it drew something.
	 */
	private boolean hasNewPoints;
	private long startClock;

	/**
	 * The layer argument is ignored; this path is always placed on the foreground layer.
	 */
	public DrawPointerPath(Paint paint, Layer layer) {
		super(paint, Layer.Foreground);
	}

	public DrawPointerPath(Paint paint, Paint backgroundPaint, com.renteren.cache.SketchProto.Cache.Page data) {
		super(paint, backgroundPaint, data);
		initPoints();
	}

	/**
	 * Computes 1 + (x - 1)^5, which maps 0..1 onto 0..1, rising fast and then flattening; for
	 * example, 0.5 gives 1 - 0.03125 = 0.96875.
	 */
	private float easeOutQuart(float x) {
		return 1 + (x -= 1) * x * x * x * x;
	}

	// Points on both sides of end, perpendicular to the segment, at the given distance.
	private void computeOffsets(DrawPoint start, DrawPoint end, float offset, PointF outPoint1, PointF outPoint2) {
		// A zero-length segment gives mult 0, so both outputs fall on end and nothing is divided
		// by zero; start (0,0), end (10,0), offset 2 gives mult 0.2 and outputs (10,-2) and
		// (10,2).
		float dx = end.x - start.x;
		float dy = end.y - start.y;
		double div = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
		float mult = div == 0 ? 0 : (float) (offset / div);
		outPoint1.set(end.x + mult * dy, end.y + mult * -dx);
		outPoint2.set(end.x + mult * -dy, end.y + mult * dx);
	}

	/**
	 * Walks each pair of consecutive points and draws, as a filled quad, each segment whose end
	 * has been reached and whose start is at most tailLength old. Each quad starts from the
	 * previous drawn quad's end edge, so adjacent pieces join without gaps.
	 */
	private boolean drawSegments(Canvas canvas, int time, boolean isPlaying) {
		boolean isDrawn = false;
		boolean isStartDrawn = false;
		segmentPaint.set(paint);
		float offset = paint.getStrokeWidth();
		int size = points.size();
		if (size > 1) {
			prevPoint.copyFrom((PointerPoint) points.get(0));
			boolean isFirst = true;
			for (int i = 1; i < size; i++) {
				nextPoint.copyFrom((PointerPoint) points.get(i));
				// Example: time 1500, previous timestamp 1000 and tailLength 1000 give 0.5;
				// strokePercent is then 0.96875, so the half-width is 0.96875 times half the
				// stroke width.
				float timePercent = (float) (time - prevPoint.getTimestamp()) / tailLength;
				if (nextPoint.timestamp <= time && timePercent <= 1) {
					// The tail narrows and fades as the segment gets older
					float strokePercent = easeOutQuart(1f - timePercent);
					float increasedOffset = strokePercent * offset / 2;
					computeOffsets(prevPoint, nextPoint, increasedOffset, offset1, offset2);
					segmentPath.reset();
					// The first visible segment has no earlier edge to join, so it is drawn as a
					// triangle fanning out from its start point.
					if (isFirst) {
						isFirst = false;
						segmentPath.moveTo(prevPoint.x, prevPoint.y);
						segmentPath.lineTo(offset1.x, offset1.y);
						segmentPath.lineTo(offset2.x, offset2.y);
						segmentPath.lineTo(prevPoint.x, prevPoint.y);
					} else {
						segmentPath.moveTo(tail1.x, tail1.y);
						segmentPath.lineTo(offset1.x, offset1.y);
						segmentPath.lineTo(offset2.x, offset2.y);
						segmentPath.lineTo(tail2.x, tail2.y);
						segmentPath.lineTo(tail1.x, tail1.y);
					}
					// This segment's end edge is kept as the start edge of the next drawn segment.
					tail1.set(offset1);
					tail2.set(offset2);
					segmentPaint.setStyle(Paint.Style.FILL);
					// Opacity fades in step with the width, so older segments are both thinner and
					// fainter.
					segmentPaint.setAlpha((int) (strokePercent * paint.getAlpha()));
					canvas.drawPath(segmentPath, segmentPaint);
					isDrawn = true;
					lastVisible.set(nextPoint);
					isStartDrawn = true;
				}
				// prevPoint advances for skipped segments too, so each pair always uses
				// neighbouring points.
				prevPoint.copyFrom((PointerPoint) points.get(i));
			}
			if (isStartDrawn) {
				// A full-opacity dot with a radius of half the stroke width marks the newest
				// visible point, both while new points are still pending and while playback time
				// lies inside the path's start and end times.
				if (hasNewPoints || (isPlaying && time >= getStartTime() && time < getEndTime())) {
					segmentPaint.setAlpha(255);
					canvas.drawCircle(lastVisible.x, lastVisible.y, offset / 2, segmentPaint);
				}
			}
		}
		return hasNewPoints || isDrawn;
	}

	/**
	 * Example: start 0, end 1000 and 4 shape points give diff 250 and times 0, 250, 500 and 750;
	 * integer division drops any remainder, so the last point comes before the end time.
	 */
	private void initPoints() {
		if (shape != null) {
			ArrayList<DrawPoint> points = shape.toDrawPoints();
			if (points.size() > 0) {
				// Spread the points evenly over the path's time span
				int diff = (getEndTime() - getStartTime()) / points.size();
				int time = getStartTime();
				// The same lock guards points in addPointer and commit.
				synchronized (this) {
					for (DrawPoint point : points) {
						this.points.add(new PointerPoint(point.x, point.y, time));
						time += diff;
					}
				}
				markBoundsDirty();
			}
		}
	}

	/**
	 * Point stamped with a time in the same millisecond scale as the path's start and end times,
	 * which drawSegments compares against.
	 */
	class PointerPoint extends DrawPoint {
		private long timestamp;

		public PointerPoint() {
			super(0f, 0f);
		}

		public PointerPoint(float x, float y, int timestamp) {
			super(x, y);
			this.timestamp = timestamp;
		}

		/**
		 * Maps the point through transform and stamps it with the current elapsed time.
		 */
		public PointerPoint(PointF point, Matrix transform) {
			this();
			float[] mapped = new float[] { point.x, point.y };
			transform.mapPoints(mapped);
			x = mapped[0];
			y = mapped[1];
			timestamp = getElapsedTime();
		}

		/**
		 * Copies coordinates and timestamp but not next, so drawSegments can reuse its two scratch
		 * points instead of allocating one per segment.
		 */
		public void copyFrom(PointerPoint point) {
			super.set(point);
			timestamp = point.timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

	/**
	 * Example: start time 2000 and 350 ms of real time since setStartTime give 2350.
	 */
	private int getElapsedTime() {
		long current = SystemClock.elapsedRealtime();
		return getStartTime() + ((int) (current - startClock));
	}

	@Override
	public int commit(SimplifyMode simplifyMode, Matrix transform) {
		hasNewPoints = false;
		int resultCount;
		long startTime = SystemClock.elapsedRealtime();
		if (pointCount() > 2) {
			ArrayList<CubicBezier> beziers = new ArrayList<CubicBezier>();
			ArrayList<DrawPoint> dotPoints = new ArrayList<DrawPoint>();
			synchronized (this) {
				for (DrawPoint p : points) {
					dotPoints.add(p);
				}
			}
			long simplifyStart = SystemClock.elapsedRealtime();
			ArrayList<DrawPoint> simplifiedPoints = PathSimplifier.simplify(dotPoints, 0.5);
			simplifyTimeMs = SystemClock.elapsedRealtime() - simplifyStart;
			long fitStart = SystemClock.elapsedRealtime();
			labels.clear();
			PathSmoother.smooth(simplifiedPoints, beziers, labels);
			fitTimeMs = SystemClock.elapsedRealtime() - fitStart;
			shape = new BezierPath(beziers);
			synchronized (this) {
				path = null;
			}
			resultCount = beziers.size();
		} else {
			resultCount = pointCount();
		}
		markBoundsDirty();
		totalTimeMs = SystemClock.elapsedRealtime() - startTime;
		return resultCount;
	}

	@Override
	public void setEndTime(int endTime) {
		// The argument is ignored; the end time becomes the elapsed time at the moment of the
		// call.
		super.setEndTime(getElapsedTime());
	}

	public boolean drawPointer(Canvas canvas) {
		return drawSegments(canvas, getElapsedTime(), false);
	}

	@Override
	public boolean play(Canvas canvas, int time) {
		drawSegments(canvas, time, true);
		return time >= getMinTime() && time < getMaxTime();
	}

	public boolean addPointer(DrawPoint point, Matrix transform) {
		boolean result = false;
		// The rejection check uses the point itself, but the point that is stored is point.next
		// mapped through transform, so point.next must not be null.
		if (!isRejected(point)) {
			result = true;
			hasNewPoints = true;
			synchronized (this) {
				points.add(new PointerPoint(point.next, transform));
				markBoundsDirty();
			}
		}
		return result;
	}

	@Override
	public void setStartTime(int startTime) {
		// The clock is captured before the start time is stored, so elapsed times count from this
		// call.
		startClock = SystemClock.elapsedRealtime();
		super.setStartTime(startTime);
	}

	@Override
	protected boolean isRejected(DrawPoint point) {
		boolean isRejected = false;
		long time = System.currentTimeMillis();
		if (points.size() == 1) {
			float x = points.get(0).x;
			float y = points.get(0).y;
			if (x - point.x == 0 || y - point.y == 0) {
				if ((time - lastTime) < 200) {
					isRejected = true;
					Log.w("clarisketch", "Perpendicular path! Ignoring.");
				}
			}
		}
		lastTime = time;
		return isRejected;
	}

	@Override
	public com.renteren.cache.SketchProto.Cache.Page.PageBuilder toData() {
		com.renteren.cache.SketchProto.Cache.Page.PageBuilder builder = super.toData();
		if (builder != null) {
			// Tags the saved page data with type 1.
			builder.setType(1);
		}
		return builder;
	}

	@Override
	public int getMaxTime() {
		// Example: a base maximum of 5000 with tailLength 1000 gives 6000.
		return super.getMaxTime() + tailLength;
	}
}
