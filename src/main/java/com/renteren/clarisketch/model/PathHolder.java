/*
 * Carries one path string, fixed at construction.
 */
package com.renteren.clarisketch.model;

import com.renteren.language.AppUtils;

public class PathHolder {
	
	private String path;
	
	public PathHolder(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
	
	/**
	 * True when AppUtils.isBlank rejects the path, letting callers test for a usable path first.
	 */
	public boolean hasPath() {
		return !AppUtils.isBlank(path);
	}
}
