package com.renteren.clarisketch.model;

import java.util.ArrayList;
import java.util.List;

import com.renteren.clarisketch.draw.Page;

public class PointList {

	private List<PointEntry> points = new ArrayList<PointList.PointEntry>();
	
	public class PointEntry {
		public int x,y;
		public PointEntry(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
	
	public PointList(List<Page> pages) {
		for(Page page: pages) {
			points.add(new PointEntry(page.getId(), page.getEndTime()));
		}
	}

	public List<PointEntry> getPoints() {
		return points;
	}
	
	public boolean hasMultiplePoints() {
		return points != null && points.size()>1;
	}
}
