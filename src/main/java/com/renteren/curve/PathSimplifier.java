/*
 * Reduces a stroke's points with the Douglas–Peucker method. It always keeps both ends,
 * recursively keeps the point farthest from the chord of each range while that distance exceeds
 * epsilon, and returns the kept points in their original order.
 */
package com.renteren.curve;

import android.graphics.PointF;
import android.util.Log;

import com.renteren.clarisketch.draw.DrawPoint;

import java.util.ArrayList;
import java.util.TreeSet;

public class PathSimplifier {

	public static ArrayList<DrawPoint> simplify(ArrayList<DrawPoint> points, double epsilon){
		// Lists with fewer than three points, or null, are returned unchanged.
		if (points != null && points.size() >= 3){
			int last = points.size() - 1;
			TreeSet<Integer> pointIndexesToKeep = new TreeSet<Integer>();
			pointIndexesToKeep.add(0);
			pointIndexesToKeep.add(last);
			try {
				// Trailing points equal to the first are skipped so the chord has nonzero length.
				// For example, A,B,C,A simplifies over indexes 0 to 2 while index 3 is still kept.
				while (points.get(0).equals(points.get(last))){
					last--;
					if (last <= 0)
						break;
				}
			} catch (ArrayIndexOutOfBoundsException e){
				last = 0;
			}
			ArrayList<DrawPoint> pointsFiltered = new ArrayList<DrawPoint>();
			if (last > 0){
				pointIndexesToKeep.add(last);
				simplifyRange(
						points, 
						0, 
						last, 
						epsilon, 
						pointIndexesToKeep);
			// A TreeSet iterates in ascending order, so the output keeps stroke order and holds
			// each index once.
			for (Integer index : pointIndexesToKeep){
				pointsFiltered.add(points.get(index));
			}
			} else {
				// Every point equals the first one, so only the two ends are returned.
				pointsFiltered.add(points.get(0));
				pointsFiltered.add(points.get(points.size() - 1));
				Log.w("clarisketch", "DouglasPecker points are the same!");
			}

			points = pointsFiltered;
		}
		return points;
	}

	private static void simplifyRange( 
			ArrayList<DrawPoint> points,
			int i, 
			int j, 
			 double epsilon, 
			 TreeSet<Integer> pointIndexesToKeep 
	){
		double maxDistance = 0.0;
		int indexFarthest = 0;

		// j is excluded and index i has distance 0, so only interior points can become the
		// farthest.
		for( int index = i; index < j; index++ ){
			double distance = distanceToLine( points.get(i), points.get(j), points.get(index));
			if( distance > maxDistance ){
				maxDistance = distance;
				indexFarthest = index;
			}
		}

		if( maxDistance > epsilon && indexFarthest != 0 ){
			pointIndexesToKeep.add(indexFarthest);

			// Both halves share the farthest point as an endpoint.
			simplifyRange(points, i, indexFarthest, epsilon,  pointIndexesToKeep );
			simplifyRange(points, indexFarthest, j ,   epsilon,  pointIndexesToKeep );

		}
	}


	/**
	 * doubleArea is the area of triangle a-b-p. Twice that area over the length of ab is p's
	 * distance to the infinite line through a and b, not to the segment.
	 */
	public static Double distanceToLine( PointF a, PointF b, PointF p ) {
		double doubleArea = Math.abs( .5 * (a.x * b.y + b.x * p.y + p.x * a.y - b.x * a.y - p.x * b. y - a.x * p.y));
		// the length of the bottom edge
		double bottomLength = Math.sqrt( Math.pow(a.x-b.x, 2) + Math.pow(a.y-b.y, 2));
		// this is the length from p to the line
		return (doubleArea / bottomLength) * 2;
	}
	
	 
}
