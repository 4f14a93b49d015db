/*
 * Stores a cubic Bézier as four points in public fields and samples it at stepped t using B(t) =
 * (1-t)^3·start + 3(1-t)^2·t·control1 + 3(1-t)·t^2·control2 + t^3·end. The samples are used in
 * three ways: they are stamped into a Region, appended to a DrawPoint list, or tested for
 * closeness to a point. transform rewrites the fields in place, while isNearTransformed maps a
 * local copy and leaves the fields unchanged. Step sizes come from the straight start–end
 * distance, not from the arc length.
 */
package com.renteren.curve;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Region;

import com.renteren.clarisketch.draw.DrawPoint;
import com.renteren.language.AppUtils;

import java.util.ArrayList;

public class CubicBezier {
  public float startX;
  public float startY;
  public float control1X = 0.0f;
  public float control1Y = 0.0f;
  public float control2X = 0.0f;
  public float control2Y = 0.0f;
  public float endX;
  public float endY;
  /**
   * One Paint shared by every instance, built once when the class loads.
   */
  private static Paint strokePaint = createStrokePaint();

  /**
   * The control points coincide with the endpoints, so this curve is the straight segment between
   * them.
   */
  public CubicBezier(float x1, float y1, float x2, float y2) {
    startX = x1;
    startY = y1;
    control1X = x1;
    control1Y = y1;
    control2X = x2;
    control2Y = y2;
    endX = x2;
    endY = y2;
  }

  public CubicBezier(float x1, float y1, float cx1, float cy1, float cx2, float cy2,
      float x2, float y2) {
    startX = x1;
    startY = y1;
    control1X = cx1;
    control1Y = cy1;
    control2X = cx2;
    control2Y = cy2;
    endX = x2;
    endY = y2;
  }

  private static Paint createStrokePaint() {
    Paint paint = new Paint();
    paint.setColor(1157562368);
    paint.setStrokeWidth(3.0f);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    return paint;
  }

  public PointF getStart() {
    return new PointF(startX, startY);
  }

  public void transform(Matrix matrix) {
    // Packs all four points so one mapPoints call maps them together; the write-back indices must
    // match this packing.
    float[] mp = { startX, startY, control1X, control1Y, control2X, control2Y, endX, endY };
    matrix.mapPoints(mp);
    startX = mp[0];
    startY = mp[1];
    control1X = mp[2];
    control1Y = mp[3];
    control2X = mp[4];
    control2Y = mp[5];
    endX = mp[6];
    endY = mp[7];
  }

  public void addToRegion(Region region, int threshold) {
    // The step is 5 divided by the chord length, so a chord of 100 gives a step of 0.05. A zero or
    // sub-5 chord makes the step infinite or above 1, so only t = 0 is stamped.
    float step = 1.0f / (AppUtils.distance(getStart(), getEnd()) / 5.0f);
    Point p = new Point();
    for (float t = 0.0f; t < 1.0; t += step) {
      p.set(
          (int)Math.round(
              Math.pow(1.0f - t, 3.0f) * startX + 3.0 * Math.pow(1.0f - t, 2.0f) * t * control1X
                  + 3.0f * (1.0f - t) * Math.pow(t, 2.0f) * control2X + Math.pow(t, 3.0f) * endX),
          (int)Math.round(
              Math.pow(1.0f - t, 3.0f) * startY + 3.0 * Math.pow(1.0f - t, 2.0f) * t * control1Y
                  + 3.0f * (1.0f - t) * Math.pow(t, 2.0f) * control2Y + Math.pow(t, 3.0f) * endY));
      // Each sample unions a 2×2 square centred on its rounded point.
      region.op(p.x - 1, p.y - 1, p.x + 1, p.y + 1, Region.Op.UNION);
    }
  }

  public void samplePoints(ArrayList<DrawPoint> points) {
    // Always 20 steps whatever the size, and the strict t < 1 bound means the end point itself is
    // never added.
    float step = 1.0f / 20.0f;
    for (float t = 0.0f; t < 1.0; t += step) {
      points.add(new DrawPoint(
          (float)(Math.pow(1.0f - t, 3.0f) * startX + 3.0 * Math.pow(1.0f - t, 2.0f) * t * control1X
              + 3.0f * (1.0f - t) * Math.pow(t, 2.0f) * control2X + Math.pow(t, 3.0f) * endX),
          (float)(Math.pow(1.0f - t, 3.0f) * startY + 3.0 * Math.pow(1.0f - t, 2.0f) * t * control1Y
              + 3.0f * (1.0f - t) * Math.pow(t, 2.0f) * control2Y + Math.pow(t, 3.0f) * endY)));
    }
  }

  public boolean isNear(float threshold, Point p) {
    // Taking the max with 20 keeps at least 20 samples on short curves. Longer chords sample every
    // 5 units, so a chord of 400 gives a step of 1/80.
    float step1 = 1.0f / Math.max(20.0f, AppUtils.distance(getStart(), getEnd()) / 5.0f);
    PointF pf = new PointF(p);
    PointF point = new PointF();
    for (float t1 = 0.0f; t1 < 1.0; t1 += step1) {
      point.set(
          (float)(Math.pow(1.0f - t1, 3.0f) * startX
              + 3.0 * Math.pow(1.0f - t1, 2.0f) * t1 * control1X
              + 3.0f * (1.0f - t1) * Math.pow(t1, 2.0f) * control2X + Math.pow(t1, 3.0f) * endX),
          (float)(Math.pow(1.0f - t1, 3.0f) * startY
              + 3.0 * Math.pow(1.0f - t1, 2.0f) * t1 * control1Y
              + 3.0f * (1.0f - t1) * Math.pow(t1, 2.0f) * control2Y + Math.pow(t1, 3.0f) * endY));
      // Returns at the first sample within the threshold, and only sampled points are tested.
      if (AppUtils.distance(point, pf) <= threshold) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether the point lies within a threshold distance of the transformed curve.
   *
   * @param matrix transformation applied to the control points
   * @param p      candidate point
   * @return {@code true} if the point is near the transformed spline
   */
  public boolean isNearTransformed(Matrix matrix, Point p) {
    float[] mp = { startX, startY, control1X, control1Y, control2X, control2Y, endX, endY };
    matrix.mapPoints(mp);

    float sx = mp[0];
    float sy = mp[1];
    float c1x = mp[2];
    float c1y = mp[3];
    float c2x = mp[4];
    float c2y = mp[5];
    float ex = mp[6];
    float ey = mp[7];

    float baseDistance = AppUtils.distance(getStart(), getEnd());
    // The step uses the untransformed chord, so a matrix that scales up spreads the samples
    // further apart after mapping.
    float step2 = 1.0f / (baseDistance / 5.0f);
    PointF pf = new PointF(p);
    // The fixed radius of 24 dp, converted to pixels, is the distance limit for this test.
    float touchRadiusPx = AppUtils.dpToPx(24.0f);

    PointF point = new PointF();
    for (float t2 = 0.0f; t2 < 1.0f; t2 += step2) {
      point.set(
          (float)(Math.pow(1.0f - t2, 3.0f) * sx
              + 3.0 * Math.pow(1.0f - t2, 2.0f) * t2 * c1x
              + 3.0f * (1.0f - t2) * Math.pow(t2, 2.0f) * c2x
              + Math.pow(t2, 3.0f) * ex),
          (float)(Math.pow(1.0f - t2, 3.0f) * sy
              + 3.0 * Math.pow(1.0f - t2, 2.0f) * t2 * c1y
              + 3.0f * (1.0f - t2) * Math.pow(t2, 2.0f) * c2y
              + Math.pow(t2, 3.0f) * ey));
      if (AppUtils.distance(point, pf) <= touchRadiusPx) {
        return true;
      }
    }
    return false;
  }

  public boolean isNearSegment(PointF p1, PointF p2) {
    // Tests against the straight chord from start to end, so the control points do not affect the
    // result.
    return AppUtils.segmentsIntersectF(p1, p2, getStart(), getEnd());
  }

  public PointF getEnd() {
    return new PointF(endX, endY);
  }

  public PointF getControl1() {
    return new PointF(control1X, control1Y);
  }

  public PointF getControl2() {
    return new PointF(control2X, control2Y);
  }
}
