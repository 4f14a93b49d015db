/*
 * Caches bitmap tiles around the mapped drawing area and draws them each frame. collectTiles maps
 * the canvas rectangle through the tile matrix. Only when the result does not cover the whole
 * canvas does it walk square rings of half-size tiles around it, reusing or creating a BitmapLayer
 * for each visible grid coordinate and evicting those that fall off screen. draw then renders
 * tiles not yet drawn until one render call returns true, and draws every collected tile.
 */
package com.renteren.curve;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.renteren.clarisketch.draw.DrawingView;
import com.renteren.clarisketch.draw.SketchLayer;

import java.util.ArrayList;
import java.util.HashMap;

public class TileGrid {
	
	private final int scale = 2;
	private Point[] directions = new Point[]{
			new Point(-1,0),
			new Point(0,-1),
			new Point(1,0),
			new Point(0,1)
	} ;
	
	/**
	 * Keyed by grid coordinate; Point equality is by x and y, so a new Point with the same
	 * coordinates finds the cached tile.
	 */
	private HashMap<Point, BitmapLayer> tiles = new HashMap<Point, BitmapLayer>();	
	
	private ArrayList<BitmapLayer> collectTiles(Canvas canvas, Matrix viewMatrix, Matrix tileMatrix){
		ArrayList<BitmapLayer> tileList = new ArrayList<BitmapLayer>();
		boolean isValidTiles = false;
		int ring = 1;
		int maxSteps = 3;
		int steps = 0;
		int direction = 0;
		RectF canvasRect = new RectF(0,0,canvas.getWidth(), canvas.getHeight());
		RectF matrixRect = new RectF(0,0,canvas.getWidth(), canvas.getHeight());
		tileMatrix.mapRect(matrixRect);
		if (!matrixRect.contains(canvasRect)){
			PointF tileSize = new PointF(
					matrixRect.width() / 2,
					matrixRect.height() / 2);
			PointF startPoint = new PointF(
					matrixRect.centerX(),
					matrixRect.centerY());
			// Ring 1 walks left, up, right and down three steps each from (1,1), visiting the 12
			// border tiles of the square from -2 to 1. The inner tiles -1 and 0 exactly cover
			// matrixRect and are never visited.
			Point tileCoord = new Point(1,1);
			// Walk outward in square rings; stop after a ring with no visible tile.
			while (true){		
				RectF tileRect = new RectF(
						startPoint.x + tileCoord.x * tileSize.x,
						startPoint.y + tileCoord.y * tileSize.y,
						startPoint.x + tileCoord.x * tileSize.x + tileSize.x,
						startPoint.y + tileCoord.y * tileSize.y + tileSize.y);
				if (canvasRect.contains(tileRect) || canvasRect.intersects(tileRect.left, tileRect.top, tileRect.right, tileRect.bottom)){
					BitmapLayer bitmap;
					if (tiles.containsKey(tileCoord)){
						bitmap = tiles.get(tileCoord);
						bitmap.setBounds(tileRect);
					} else {
						bitmap = new BitmapLayer(tileCoord, tileRect);
						tiles.put(tileCoord, bitmap);
					}
					tileList.add(bitmap);
					isValidTiles = true;
				} else {
					// Tiles outside the canvas are dropped from the cache and are rebuilt if they
					// come back into view.
					tiles.remove(tileCoord);
				}
				tileCoord = new Point(
						tileCoord.x + directions[direction].x,
						tileCoord.y + directions[direction].y);
				steps++;
				if (steps == maxSteps){
					direction++;
					steps = 0;
					if (direction >= directions.length){
						ring++;
						// Ring n starts at (n,n) with 2n+1 steps per side, covering the border of
						// the square from -(n+1) to n.
						maxSteps += 2;
						direction = 0;
						steps = 0;
						// The walk ends after the first full ring with no visible tile.
						if (!isValidTiles){
							break;
						} else {
							tileCoord = new Point(ring, ring);
							isValidTiles = false;
						}
					}
				}
			}
		}
		return tileList;
	}
	
	public void clear(){
		tiles.clear();
	}

	public void draw(Canvas canvas, Matrix viewMatrix, Matrix tileTransformMatrix, ArrayList<SketchLayer> layers, Paint paint, DrawingView.Mode mode, Bitmap background, int time, String documentPath) {
		ArrayList<BitmapLayer> tileList = collectTiles(canvas, viewMatrix, tileTransformMatrix);
		for (BitmapLayer t : tileList){
			if (!t.isDrawn()){
				if (t.render(viewMatrix, layers, mode, background, time, documentPath)){
					// A true result stops rendering for this call, and the remaining undrawn tiles
					// wait for a later draw.
					break;									
				}
			}
		}
		for (BitmapLayer t : tileList){
			t.draw(canvas, paint);
		}
	}

}
