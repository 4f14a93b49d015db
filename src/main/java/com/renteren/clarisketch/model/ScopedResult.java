package com.renteren.clarisketch.model;

import com.dorrivel.imageloader.PageThumbResult;

public class ScopedResult {

	private PageThumbResult mode;
	private int code;
	
	public ScopedResult(int code, PageThumbResult mode) {
		this.code = code;
		this.mode = mode;
	}

	public PageThumbResult getMode() {
		return mode;
	}

	public int getCode() {
		return code;
	}
}
