/*
 * Holds a stroke as a list of cubic Bézier segments and mirrors them into the android Path it
 * extends, so the Path draws the same geometry that the segment list answers queries about.
 * Segments come either from a list or from a cached page of big-endian floats, and encode writes
 * them back in that layout. setSegments fills both views after dropping segments with NaN
 * coordinates, and transform keeps them aligned afterwards. Bounds, hit tests and point sampling
 * delegate to each CubicBezier and give empty or false results when no segments were set.
 */
package com.renteren.curve;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.renteren.cache.SketchProto.Cache;
import com.renteren.clarisketch.draw.DrawPoint;
import com.renteren.clarisketch.draw.SnapHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class BezierPath extends Path{	
	
	/**
	 * Stays null when a page fails to decode, which is why the query methods check for null.
	 */
	private ArrayList<CubicBezier> segments;
	/**
	 * Set when SnapHelper.snapSegment returns true for any segment, and never reset here.
	 */
	public boolean hasCurve = false;
	
	public BezierPath(ArrayList<CubicBezier> beziers){
		setSegments(beziers);
	}
	
	/**
	 * If decoding returns null the path is left empty with no segments.
	 */
	public BezierPath(Cache.Page page){
		ArrayList<CubicBezier> beziers = decodeSegments(page);
		if (beziers != null)
			setSegments(beziers);
	}
	
	public BezierPath(){
		
	}
	
	// The first segment is stored as four points; each following one as three,
	// starting at the end point of the previous segment.
	public static ArrayList<CubicBezier> decodeSegments(Cache.Page page){
		ArrayList<CubicBezier> beziers = null;
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(page.getData().toByteArray());
			DataInputStream di = new DataInputStream(bi);
			beziers = new ArrayList<CubicBezier>();
			try {
				// Example: ten stored points give three segments (4 + 3 + 3). Points left over
				// when the stream ends are dropped.
				int state = 4;
				int cp = 0;
				PointF[] ctrls = new PointF[4];
				PointF prevc = null;
				while (true){
					ctrls[cp++] = new PointF(di.readFloat(), di.readFloat());
					if (cp == state){
						if (state == 4){
							beziers.add(new CubicBezier(
									ctrls[0].x,
									ctrls[0].y,
									ctrls[1].x,
									ctrls[1].y,
									ctrls[2].x,
									ctrls[2].y,
									ctrls[3].x,
									ctrls[3].y));
							state = 3;
						} else {
							beziers.add(new CubicBezier(
									prevc.x,
									prevc.y,
									ctrls[0].x,
									ctrls[0].y,
									ctrls[1].x,
									ctrls[1].y,
									ctrls[2].x,
									ctrls[2].y));
						}
						// The last point read is the end of the segment just built and the start
						// of the next one.
						prevc = ctrls[cp - 1];
						cp = 0;
					}
				}
			} catch (EOFException e){
				
			};
		} catch (Exception ex){
			ex.printStackTrace();
			beziers = null;
		}
		return beziers;
	}
	
	private void setSegments(ArrayList<CubicBezier> beziers){
		// NaN segments are removed before moveTo, so the path starts at a real point. Each cubicTo
		// continues from the previous end, so a later segment's start coordinates are never passed
		// to the Path.
		removeNaN(beziers);
		segments = beziers;
		if (beziers.size() > 0){
			moveTo(
					beziers.get(0).startX,
					beziers.get(0).startY);
			for (CubicBezier c : beziers){
				// Called on each segment just before it is appended to the Path.
				if (SnapHelper.snapSegment(c)){
					hasCurve = true;
				}
				cubicTo(
						c.control1X,
						c.control1Y,
						c.control2X,
						c.control2Y,
						c.endX,
						c.endY);		
			}
		}
	}
	
	private void removeNaN(ArrayList<CubicBezier> beziers) {
		ArrayList<CubicBezier> toRemove = new ArrayList<CubicBezier>();        	
    	for (CubicBezier c : beziers){
    		if (Float.isNaN(c.startX) || Float.isNaN(c.control1X) || Float.isNaN(c.control2X) || Float.isNaN(c.endX) || Float.isNaN(c.startY) || Float.isNaN(c.control1Y) || Float.isNaN(c.control2Y) || Float.isNaN(c.endY)){
    			toRemove.add(c);
    		}
    	}
    	// Removal runs in a second pass because removing inside the for-each above would throw
    	// ConcurrentModificationException.
    	for (CubicBezier c : toRemove){
    		beziers.remove(c);
    	}
	}

	/**
	 * Mirrors decodeSegments: the first segment writes eight floats and each later one six. For
	 * example, three segments give 20 floats.
	 */
	public Cache.Page.PageBuilder encode() {
		Cache.Page.PageBuilder pageBuilder = Cache.Page.newBuilder();
		try {
			ByteArrayOutputStream bi = new ByteArrayOutputStream();
			DataOutputStream di = new DataOutputStream(bi);
			for (CubicBezier c : segments){
				// Compares by identity with the first element, so its start point is written once
				// and later starts are taken as the previous end.
				if (c == segments.get(0)){
				di.writeFloat(c.startX);
				di.writeFloat(c.startY);
				}			
				di.writeFloat(c.control1X);
				di.writeFloat(c.control1Y);
				di.writeFloat(c.control2X);
				di.writeFloat(c.control2Y);
				di.writeFloat(c.endX);
				di.writeFloat(c.endY);							
			}
			pageBuilder.setData(com.google.protobuf.ByteString.copyFrom(bi.toByteArray()));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return pageBuilder;
	}
	
	/**
	 * Unions each segment's region, widened by thickness. With no segments the region is empty and
	 * bounds become an empty rectangle.
	 */
	public void computeBounds(RectF bounds, int thickness) {
		Region r = new Region();
		if (segments != null)
			for (CubicBezier curve : segments) {
				curve.addToRegion(r, thickness);
			}
		bounds.set(r.getBounds());
	}

	/**
	 * Returns at the first segment within r of p, and false when there are none.
	 */
	public boolean hitTestRadius(float r, Point p) {
		boolean hit = false;
		if (segments != null)
			for (CubicBezier curve : segments) 
				if (curve.isNear(r, p)) {
					hit = true;
					break;
				}
		return hit;
	}
	
	public boolean hitTestMatrix(Matrix m, Point p) {
		boolean hit = false;
		if (segments != null)
			for (CubicBezier curve : segments) 
				if (curve.isNearTransformed(m, p)) {
					hit = true;
					break;
				}
		return hit;
	}

	public boolean intersects(PointF p1, PointF p2) {
		boolean hit = false;
		if (segments != null)
			for (CubicBezier curve : segments) 
				if (curve.isNearSegment(p1, p2)) {
					hit = true;
					break;
				}
		return hit;
	}
	
	public ArrayList<DrawPoint> toDrawPoints() {
		ArrayList<DrawPoint> drawPoints = new ArrayList<DrawPoint>();
		if (segments != null)
			for (CubicBezier curve : segments) {
				curve.samplePoints(drawPoints);
			}
		return drawPoints;
	}
	
	private int cubicCount = 0;
	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		cubicCount++;
		super.cubicTo(x1, y1, x2, y2, x3, y3);
	}
	
	/**
	 * Segments are transformed in place along with the Path, so hit tests and encode match what is
	 * drawn.
	 */
	@Override
	public void transform(Matrix matrix) {
		for (CubicBezier curve : segments) {
			curve.transform(matrix);
		}
		super.transform(matrix);
	}

}
