/*
 * Holds the state one drawing pass needs: the canvas, clip region, view mode, transform matrix,
 * time, the map of shapes by integer key and the document path. `begin` fills these fields and
 * restarts the private progress counters and timer.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Region;

import java.util.HashMap;

import com.renteren.clarisketch.command.CommandType;

public class DrawContext {
	public Canvas canvas;
	public Region clipRegion;
	public DrawingView.Mode mode;
	public Matrix matrix;
	public CommandType commandType;
	public int time;
	public HashMap<Integer, DrawPath> shapes;
	public String documentPath;

	/**
	 * Overwrites every public field except `commandType` and resets `finished`, `pointCount` and
	 * `startTime`. `skippedCount` and `drawnCount` keep their values.
	 */
	public void begin(Canvas canvas, Region region, DrawingView.Mode mode, Matrix matrix, int time, HashMap<Integer, DrawPath> shapes, String documentPath) {
		this.canvas = canvas;
		clipRegion = region;
		this.mode = mode;
		this.matrix = matrix;
		this.time = time;
		this.shapes = shapes;
		this.documentPath = documentPath;
		finished = false;
		pointCount = 0;
		startTime = System.currentTimeMillis();
	}

	private boolean finished;
	private int pointCount = 0;
	private int skippedCount = 0;
	private int drawnCount = 0;
	private long startTime;
}
