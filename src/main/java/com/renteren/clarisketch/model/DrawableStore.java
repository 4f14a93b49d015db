/*
 * Keeps one SketchLayer, given at construction, in a private field.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.draw.SketchLayer;

public class DrawableStore {

	private SketchLayer layer;
	
	public DrawableStore(SketchLayer layer) {
		this.layer = layer;
	}

}
