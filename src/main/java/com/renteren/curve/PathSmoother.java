/*
 * Splits a stroke at pressure spikes and fits cubic Bezier curves to each piece, timing both
 * phases. smooth runs filterPoints to find the spike points, then fitSegments cuts the input at
 * them and hands each piece to BezierFitter.fitCurve with tolerance 10. Curves and timing strings
 * go into lists the caller supplies.
 */
package com.renteren.curve;

import android.os.SystemClock;

import com.renteren.clarisketch.draw.DrawPoint;

import java.util.ArrayList;

public class PathSmoother {
        
    // Points whose pressure exceeds three times a neighbour's split the stroke.
    private static ArrayList<DrawPoint> filterPoints(ArrayList<DrawPoint> in){
    	ArrayList<DrawPoint> turnPoints = new ArrayList<DrawPoint>();
    	// Every interior pressure is set before any comparison, so each test sees its neighbours'
    	// values; the first and last points are skipped, so they never become turn points.
    	for (int a = 1; a < in.size() - 1; a++){
    		in.get(a).setPressure(in.get(a - 1), in.get(a + 1));
    	}
    	for (int a = 1; a < in.size() - 1; a++){
    		DrawPoint p1 = in.get(a - 1);
    		DrawPoint p2 = in.get(a);
    		DrawPoint p3 = in.get(a + 1);
    		if (p2.getPressure() > p1.getPressure() * 3 || p2.getPressure() > p3.getPressure() * 3){
    			turnPoints.add(p2);
    		}
    	}
        return turnPoints;
    }
    
    public static ArrayList<DrawPoint> smooth(ArrayList<DrawPoint> in, ArrayList<CubicBezier> beziers, ArrayList<String> timings){
    	
    	long ts = SystemClock.elapsedRealtime();
    	ArrayList<DrawPoint> turnPoints = filterPoints(in);
    	long delta = SystemClock.elapsedRealtime() - ts;
    	// Durations are elapsedRealtime milliseconds: "A" covers filtering and "B" covers fitting.
    	timings.add(String.format("A=%d", delta));
    	ts = SystemClock.elapsedRealtime();
    	fitSegments(
        		in, 
        		turnPoints, 
        		beziers);
    	delta = SystemClock.elapsedRealtime() - ts;
    	timings.add(String.format("B=%d", delta));
        return turnPoints;
    }
    
    
    private static void fitSegments(ArrayList<DrawPoint> in, ArrayList<DrawPoint> turnPoints, ArrayList<CubicBezier> beziers){
    	ArrayList<DrawPoint> segment = new ArrayList<DrawPoint>();

    	for (DrawPoint p : in){
			segment.add(p);
			// A turn point ends the current segment and also starts the next one, so neighbouring
			// curves share it.
			if (turnPoints.contains(p)){
				BezierFitter.fitCurve(segment.toArray(new DrawPoint[0]), 10f, beziers);
				segment.clear();
				segment.add(p);
			}
		}
    	
    	// A one-point remainder is only the last turn point, so it is not fitted; for points 0 to
    	// 5 with a turn at 3, fits run over 0–3 and 3–5.
    	if (segment.size() > 1){
			BezierFitter.fitCurve(segment.toArray(new DrawPoint[0]), 10f, beziers);
		}
    }
   
}
