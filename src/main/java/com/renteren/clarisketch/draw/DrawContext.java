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
	public int layerCount;
	public HashMap<Integer, DrawPath> shapes;
	public String key;

	public void begin(Canvas canvas_, Region region, DrawingView.Mode mode_, Matrix m, int layers, HashMap<Integer, DrawPath> s, String key_) {
		canvas = canvas_;
		clipRegion = region;
		mode = mode_;
		matrix = m;
		layerCount = layers;
		shapes = s;
		key = key_;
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
