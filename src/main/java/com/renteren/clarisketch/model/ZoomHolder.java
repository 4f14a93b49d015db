package com.renteren.clarisketch.model;

public class ZoomHolder {
	public boolean dirty = false;
	private float scale;
	
	public ZoomHolder(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}
}
