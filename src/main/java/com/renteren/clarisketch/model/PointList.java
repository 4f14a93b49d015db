package com.renteren.clarisketch.model;

import java.util.ArrayList;
import java.util.List;

import com.renteren.clarisketch.draw.SketchPage;

public class PointList {

	private List<PointEntry> points = new ArrayList<PointList.PointEntry>();
	
	public class PointEntry {
		public int x,y;
		public PointEntry(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
	
	public PointList(List<SketchPage> pages) {
		for(SketchPage page: pages) {
			points.add(new PointEntry(page.getId(), page.getIndex()));
		}
	}

	public List<PointEntry> getPoints() {
		return points;
	}
	
	public boolean hasMultiplePoints() {
		return points != null && points.size()>1;
	}
}
