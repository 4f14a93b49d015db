/*
 * Builds one segment per page, in list order, copying each page's id and end time, and reports
 * whether there is more than one segment.
 */
package com.renteren.clarisketch.model;

import java.util.ArrayList;
import java.util.List;

import com.renteren.clarisketch.draw.Page;

public class PageSegmentList {

	private List<PageSegment> segments = new ArrayList<PageSegmentList.PageSegment>();
	
	/**
	 * An inner, non-static class, so each segment holds a reference to its enclosing list.
	 */
	public class PageSegment {
		public int pageId,endTime;
		public PageSegment(int pageId, int endTime) {
			this.pageId = pageId;
			this.endTime = endTime;
		}
	}
	
	public PageSegmentList(List<Page> pages) {
		for(Page page: pages) {
			segments.add(new PageSegment(page.getId(), page.getEndTime()));
		}
	}

	public List<PageSegment> getSegments() {
		return segments;
	}
	
	public boolean hasMultipleSegments() {
		return segments != null && segments.size()>1;
	}
}
