/*
 * Fits a sequence of sampled points with a chain of cubic Bezier segments. fitCurve takes unit
 * tangents at both ends, then fitCurveRecursive gives the points chord-length parameters, solves
 * least squares for the two inner control points along those tangents, and measures the worst
 * squared deviation. If that is too large, it may refine the parameters with Newton steps, and
 * otherwise it splits at the worst point with a shared center tangent. Finished segments are
 * appended to the caller's list from left to right. Several helpers (normalize, normalizeTo,
 * negate, addInto) change their PointF argument in place.
 */
package com.renteren.curve;

import android.graphics.PointF;

import java.util.ArrayList;

public class BezierFitter {
  private static float length(PointF c) {
    return (float)Math.sqrt(squaredLength(c));
  }

  /**
   * Returns the largest squared distance between an interior point and the curve at that point's
   * parameter, and writes the point's index into splitPoint[0]. Because the comparison is >=, the
   * last of several tied maxima wins. For finite distances the first interior point always passes
   * against 0, so the initial midpoint guess is replaced whenever there is at least one interior
   * point.
   */
  private static float computeMaxError(PointF[] d, int first, int last, PointF[] bezCurve,
      float[] u, int[] splitPoint) {
    float maxDist = 0.0f;
    PointF P = new PointF();
    PointF v = new PointF();
    splitPoint[0] = (last - first + 1) / 2;
    for (int i = first + 1; i < last; i++) {
      // u is indexed relative to first, so u[0] belongs to d[first].
      P = deCasteljau(3, bezCurve, u[i - first]);
      v = subtract(P, d[i]);
      float dist = squaredLength(v);
      if (dist >= maxDist) {
        maxDist = dist;
        splitPoint[0] = i;
      }
    }
    return maxDist;
  }

  // One Newton-Raphson step refining the curve parameter u for the given point.
  private static float reparameterize(PointF[] bezier, PointF point, float u) {
    PointF[] qPrime = new PointF[3];
    PointF[] qPrime2 = new PointF[2];
    PointF qu = new PointF();
    PointF q1u = new PointF();
    PointF q2u = new PointF();

    qu = deCasteljau(3, bezier, u);
    // qPrime holds the three control points of the derivative curve (3 times consecutive
    // differences) and qPrime2 the two control points of the second derivative (2 times
    // differences of those), so both can be evaluated with deCasteljau at a lower degree.
    for (int i = 0; i <= 2; i++) {
      qPrime[i] = new PointF(3.0f * (bezier[i + 1].x - bezier[i].x),
          3.0f * (bezier[i + 1].y - bezier[i].y));
    }
    for (int i = 0; i <= 1; i++) {
      qPrime2[i] = new PointF(2.0f * (qPrime[i + 1].x - qPrime[i].x),
          2.0f * (qPrime[i + 1].y - qPrime[i].y));
    }
    q1u = deCasteljau(2, qPrime, u);
    q2u = deCasteljau(1, qPrime2, u);
    // The step drives f(u) = (Q(u) - P) · Q'(u) toward zero; the numerator is f and the
    // denominator is its derivative |Q'|^2 + (Q - P) · Q''.
    float numerator = (qu.x - point.x) * (q1u.x) + (qu.y - point.y) * (q1u.y);
    float denominator = (q1u.x) * (q1u.x) + (q1u.y) * (q1u.y) + (qu.x - point.x) * (q2u.x)
        + (qu.y - point.y) * (q2u.y);
    return u - (numerator / denominator);
  }

  /**
   * Evaluates a Bezier of the given degree at t by repeated linear interpolation on a copy of the
   * control points, so the input array stays untouched; for degree 1 with (0,0) and (4,0), t =
   * 0.25 gives (1,0).
   */
  private static PointF deCasteljau(int degree, PointF[] controlPoints, float t) {
    PointF[] workingPoints = new PointF[degree + 1];
    for (int i = 0; i <= degree; i++) {
      workingPoints[i] = new PointF(controlPoints[i].x, controlPoints[i].y);
    }
    for (int j = 1; j <= degree; j++) {
      for (int i = 0; i <= degree - j; i++) {
        workingPoints[i].x = (1.0f - t) * workingPoints[i].x + t * workingPoints[i + 1].x;
        workingPoints[i].y = (1.0f - t) * workingPoints[i].y + t * workingPoints[i + 1].y;
      }
    }
    return workingPoints[0];
  }

  private static PointF scale(PointF v, float s) {
    PointF result = new PointF();
    result.x = v.x * s;
    result.y = v.y * s;
    return result;
  }

  private static PointF add(PointF v1, PointF v2) {
    PointF v = new PointF();
    v.x = v1.x + v2.x;
    v.y = v1.y + v2.y;
    return v;
  }

  /**
   * Writes the sum into result and returns it, so callers can fill a control point that is already
   * allocated.
   */
  private static PointF addInto(PointF v1, PointF v2, PointF result) {
    result.x = v1.x + v2.x;
    result.y = v1.y + v2.y;
    return result;
  }

  /**
   * Unit vector from the first point toward the next one; it needs at least two points, and it
   * stays a zero vector when they coincide.
   */
  private static PointF estimateStartTangent(PointF[] points, int start) {
    PointF tHat1 = new PointF();
    tHat1 = subtract(points[start + 1], points[start]);
    tHat1 = normalize(tHat1);
    return tHat1;
  }

  // Fits a chain of cubic Bezier segments to the points within the given error.
  public static void fitCurve(PointF[] points, float error, ArrayList<CubicBezier> bezCurves) {
    PointF tHat1 = new PointF();
    PointF tHat2 = new PointF();
    // Needs at least two points, because the tangents come from the first two and last two points;
    // segments are appended to bezCurves, which is not cleared first.
    tHat1 = estimateStartTangent(points, 0);
    tHat2 = estimateEndTangent(points, points.length - 1);
    fitCurveRecursive(points, 0, points.length - 1, tHat1, tHat2, error, bezCurves);
  }

  /**
   * Fits d[first..last] inclusive; tHat1 points into the span from its start, and tHat2 points
   * back into it from its end.
   */
  private static void fitCurveRecursive(PointF[] d, int first, int last, PointF tHat1,
      PointF tHat2, float error, ArrayList<CubicBezier> bezCurves) {
    PointF[] bezCurve;
    float[] u;
    PointF tHatCenter;
    int[] splitPointArr = new int[1];
    final int MaxIterations = 4;
    PointF V1 = new PointF();
    int nPts = last - first + 1;
    float threshold = error * error;
    // With only two points there is nothing to fit, so the inner control points go one third of
    // the chord length along each end tangent.
    if (nPts == 2) {
      float dist = distance(d[last], d[first]) / 3.0f;
      PointF[] bezCurve2 = new PointF[4];
      for (int i = 0; i < bezCurve2.length; i++) {
        bezCurve2[i] = new PointF();
      }
      bezCurve2[0] = d[first];
      bezCurve2[3] = d[last];
      // normalizeTo rescales the caller's tangent object in place and returns it, so the tangents
      // passed in come back with a changed length.
      addInto(bezCurve2[0], normalizeTo(tHat1, dist), bezCurve2[1]);
      addInto(bezCurve2[3], normalizeTo(tHat2, dist), bezCurve2[2]);
      bezCurves
          .add(new CubicBezier(bezCurve2[0].x, bezCurve2[0].y, bezCurve2[1].x, bezCurve2[1].y,
              bezCurve2[2].x, bezCurve2[2].y, bezCurve2[3].x, bezCurve2[3].y));
      return;
    }
    u = chordLengthParams(d, first, last);
    bezCurve = fitCubic(d, first, last, u, tHat1, tHat2);
    // computeMaxError returns a squared distance and also leaves the index of the worst point in
    // splitPointArr[0], which the split below uses.
    float maxError = computeMaxError(d, first, last, bezCurve, u, splitPointArr);
    if (maxError < error) {
      bezCurves.add(new CubicBezier(bezCurve[0].x, bezCurve[0].y, bezCurve[1].x, bezCurve[1].y,
          bezCurve[2].x, bezCurve[2].y, bezCurve[3].x, bezCurve[3].y));
      return;
    }
    // Only when maxError is under error squared are up to four rounds of Newton reparameterization
    // and refitting tried; each round builds on the previous u, and the first fit that gets under
    // error is kept.
    if (maxError < threshold) {
      for (int k = 0; k < MaxIterations; k++) {
        u = reparameterizeAll(d, first, last, u, bezCurve);
        bezCurve = fitCubic(d, first, last, u, tHat1, tHat2);
        float newerror = computeMaxError(d, first, last, bezCurve, u, splitPointArr);
        if (newerror < error) {
          bezCurves
              .add(new CubicBezier(bezCurve[0].x, bezCurve[0].y, bezCurve[1].x, bezCurve[1].y,
                  bezCurve[2].x, bezCurve[2].y, bezCurve[3].x, bezCurve[3].y));
          return;
        }
      }
    }
    // For finite distances the split point lies strictly between first and last, so centerTangent
    // can read both neighbors, and both halves share the split point as an endpoint.
    tHatCenter = centerTangent(d, splitPointArr[0]);
    // The left half is recursed first, so its segments come before the right half's in bezCurves.
    fitCurveRecursive(d, first, splitPointArr[0], tHat1, tHatCenter, error, bezCurves);
    // centerTangent points back toward earlier points, which suits the end of the left half;
    // negating it in place gives the start tangent of the right half, so the two segments meet
    // with one direction.
    tHatCenter = negate(tHatCenter);
    fitCurveRecursive(d, splitPointArr[0], last, tHatCenter, tHat2, error, bezCurves);
  }

  /**
   * Gives each point its cumulative chord length divided by the total, so u runs from 0 to 1; for
   * (0,0), (3,4), (3,10) the lengths 0, 5, 11 give u = 0, 5/11, 1.
   */
  private static float[] chordLengthParams(PointF[] d, int first, int last) {
    float[] u = new float[last - first + 1];
    u[0] = 0.0f;
    for (int i = first + 1; i <= last; i++) {
      u[i - first] = u[i - first - 1] + distance(d[i], d[i - 1]);
    }
    // This second pass must run after all the sums are done, because it divides by the final entry
    // u[last - first].
    for (int i = first + 1; i <= last; i++) {
      u[i - first] = u[i - first] / u[last - first];
    }
    return u;
  }

  /**
   * Applies one Newton step to every point's parameter, endpoints included, and writes into a new
   * array so the old u is left as it was.
   */
  private static float[] reparameterizeAll(PointF[] d, int first, int last, float[] u,
      PointF[] bezCurve) {
    float[] close_u = new float[last - first + 1];
    for (int i = first; i <= last; i++) {
      close_u[i - first] = reparameterize(bezCurve, d[i], u[i - first]);
    }
    return close_u;
  }

  // Least-squares estimate of the inner control points along the end tangents.
  private static PointF[] fitCubic(PointF[] d, int first, int last, float[] u, PointF tHat1,
      PointF tHat2) {
    int nPts;
    float[] C_x = new float[2];
    PointF tmp = new PointF();
    PointF[] bezCurve = new PointF[4];
    final double epsilon = 1e-6;
    PointF[][] A = new PointF[last - first + 1][2];
    float[][] C = new float[2][2];
    for (int j = 0; j < bezCurve.length; j++) {
      bezCurve[j] = new PointF();
    }
    nPts = last - first + 1;
    // A[i] holds the two tangents scaled by B1 and B2 at u[i], which is how far the curve at that
    // parameter moves per unit the matching inner control point moves along its tangent.
    for (int i = 0; i < nPts; i++) {
      PointF v1 = new PointF(tHat1.x, tHat1.y);
      PointF v2 = new PointF(tHat2.x, tHat2.y);
      v1 = normalizeTo(v1, B1u(u[i]));
      v2 = normalizeTo(v2, B2u(u[i]));
      A[i][0] = v1;
      A[i][1] = v2;
    }
    C[0][0] = 0.0f;
    C[0][1] = 0.0f;
    C[1][0] = 0.0f;
    C[1][1] = 0.0f;
    C_x[0] = 0.0f;
    C_x[1] = 0.0f;
    // Builds the 2x2 normal equations C * [alpha_l, alpha_r] = C_x, where tmp is the residual
    // between the data point and the curve whose inner control points sit on the endpoints.
    for (int i = 0; i < nPts; i++) {
      C[0][0] += dot(A[i][0], A[i][0]);
      C[0][1] += dot(A[i][0], A[i][1]);
      C[1][0] = C[0][1];
      C[1][1] += dot(A[i][1], A[i][1]);
      tmp = subtract(d[first + i],
          add(scale(d[first], B0u(u[i])),
              add(scale(d[first], B1u(u[i])),
                  add(scale(d[last], B2u(u[i])), scale(d[last], B3u(u[i]))))));
      C_x[0] += dot(A[i][0], tmp);
      C_x[1] += dot(A[i][1], tmp);
    }
    // Solves the system by Cramer's rule.
    float det_C0_C1 = (C[0][0] * C[1][1]) - (C[1][0] * C[0][1]);
    float det_C0_X = (C[0][0] * C_x[1]) - (C[0][1] * C_x[0]);
    float det_X_C1 = (C_x[0] * C[1][1]) - (C_x[1] * C[0][1]);
    float alpha_l = 0.0f;
    float alpha_r = 0.0f;
    // A singular matrix gets a tiny determinant, C[0][0] * C[1][1] times 1e-11, so the divisions
    // below stay finite whenever that product is nonzero.
    if (det_C0_C1 == 0.0f) {
      det_C0_C1 = (float)((C[0][0] * C[1][1]) * 10e-12);
    }
    alpha_l = det_X_C1 / det_C0_C1;
    alpha_r = det_C0_X / det_C0_C1;
    // A near-zero or negative distance along either tangent is replaced by the one-third-chord
    // placement also used for two-point spans.
    if ((alpha_l < epsilon) || (alpha_r < epsilon)) {
      float dist = distance(d[last], d[first]) / 3.0f;
      bezCurve[0] = d[first];
      bezCurve[3] = d[last];
      addInto(bezCurve[0], normalizeTo(tHat1, dist), bezCurve[1]);
      addInto(bezCurve[3], normalizeTo(tHat2, dist), bezCurve[2]);
      return (bezCurve);
    }
    // Otherwise the inner control points go alpha_l along tHat1 from the start and alpha_r along
    // tHat2 from the end.
    bezCurve[0] = d[first];
    bezCurve[3] = d[last];
    addInto(bezCurve[0], normalizeTo(tHat1, alpha_l), bezCurve[1]);
    addInto(bezCurve[3], normalizeTo(tHat2, alpha_r), bezCurve[2]);
    return (bezCurve);
  }

  /**
   * Cubic Bernstein weight for the second control point; at u = 0.5 the four weights B0..B3 are
   * 0.125, 0.375, 0.375, 0.125.
   */
  private static float B1u(float u) {
    return 3 * u * ((1 - u) * (1 - u));
  }

  private static float squaredLength(PointF c) {
    return ((c.x) * (c.x) + (c.y) * (c.y));
  }

  /**
   * Scales v in place to the given length and returns the same object; a zero vector is returned
   * unchanged.
   */
  private static PointF normalizeTo(PointF v, float length) {
    float oldLength;
    oldLength = length(v);
    if (oldLength != 0.0) {
      v.x *= length / oldLength;
      v.y *= length / oldLength;
    }
    return (v);
  }

  private static float B2u(float u) {
    return (1 - u) * (3 * u * u);
  }

  private static PointF subtract(PointF c1, PointF c2) {
    PointF diff = new PointF();
    diff.x = c1.x - c2.x;
    diff.y = c1.y - c2.y;
    return diff;
  }

  /**
   * Unit vector from the last point back toward the one before it, pointing into the curve.
   */
  private static PointF estimateEndTangent(PointF[] points, int end) {
    PointF tHat2 = new PointF();
    tHat2 = subtract(points[end - 1], points[end]);
    tHat2 = normalize(tHat2);
    return tHat2;
  }

  private static float B0u(float u) {
    return (1 - u) * ((1 - u) * (1 - u));
  }

  private static float B3u(float u) {
    return u * ((u) * u);
  }

  private static PointF negate(PointF v) {
    v.x = -v.x;
    v.y = -v.y;
    return v;
  }

  private static float distance(PointF p1, PointF p2) {
    return (float)Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
  }

  /**
   * Averages the backward differences on both sides of center and normalizes, giving a direction
   * from center toward earlier points; center - 1 and center + 1 must be valid indices.
   */
  private static PointF centerTangent(PointF[] d, int center) {
    PointF V1 = new PointF();
    PointF V2 = new PointF();
    PointF tHatCenter = new PointF();
    V1 = subtract(d[center - 1], d[center]);
    V2 = subtract(d[center], d[center + 1]);
    tHatCenter.x = (V1.x + V2.x) / 2.0f;
    tHatCenter.y = (V1.y + V2.y) / 2.0f;
    tHatCenter = normalize(tHatCenter);
    return tHatCenter;
  }

  private static float dot(PointF c1, PointF c2) {
    return ((c1.x * c2.x) + (c1.y * c2.y));
  }

  /**
   * Normalizes v in place; a zero vector is left as it is, since dividing by its zero length would
   * give NaN.
   */
  private static PointF normalize(PointF v) {
    float denom;
    denom = length(v);
    if (denom != 0.0) {
      v.x /= denom;
      v.y /= denom;
    }
    return v;
  }
}
