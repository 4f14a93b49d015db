/*
 * Holds display settings built by one of three constructors, each leaving different fields at
 * their defaults.
 */
package com.renteren.clarisketch.model;

public class StyleSettings {
	
	private boolean hidden = false;
	private float scale;
	private int width;
	private int height;
	private int depth;
	private boolean fixed = true;
	private boolean outlined = false;
	private boolean grouped;
	private String label;
			
	/**
	 * Sets fixed false, while depth, grouped and label stay at 0, false and null.
	 */
	public StyleSettings(boolean hidden, boolean outlined, float scale, int width, int height) {
		this.fixed = false;
		this.outlined = outlined;
		this.scale = scale;
		this.width = width;
		this.height = height;
		this.hidden = hidden;
	}
	
	/**
	 * Sets fixed true and height 0, while hidden and grouped stay false and label null; for
	 * example (1.5f, 10, 2) gives width 10, height 0 and depth 2.
	 */
	public StyleSettings(float scale, int width, int depth) {
		this.fixed = true;
		this.outlined = false;
		this.scale = scale;
		this.width = width;
		this.height = 0;
		this.depth = depth;
	}
	
	/**
	 * Grouped form: scale, height and depth stay 0, and hidden and outlined keep their false
	 * defaults.
	 */
	public StyleSettings(int width, String label) {
		this.fixed = true;
		this.width = width;
		this.grouped = true;
		this.label = label;
	}
	
	public boolean getGrouped() {
		return this.grouped;
	}
	
	public String getLabel() {
		return this.label;
	}
			
	public boolean getOutlined() {
		return this.outlined;
	}
	
	public float getScale() {
		return scale;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDepth() {
		return depth;
	}

	public boolean getHidden() {
		return this.hidden;
	}
}
