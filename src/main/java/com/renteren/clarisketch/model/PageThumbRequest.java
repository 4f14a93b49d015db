/*
 * Pairs a page id with a result holder whose bitmap field can be filled in later.
 */
package com.renteren.clarisketch.model;

import com.dorrivel.imageloader.PageThumbResult;

public class PageThumbRequest {

	private PageThumbResult result;
	private int pageId;
	
	public PageThumbRequest(int pageId, PageThumbResult result) {
		this.pageId = pageId;
		this.result = result;
	}

	public PageThumbResult getResult() {
		return result;
	}

	public int getPageId() {
		return pageId;
	}
}
