/*
 * Pairs a name with a Picasso Target; the constructor takes the target first and the name second.
 */
package com.renteren.clarisketch.model;

import com.squareup.picasso.Target;

public class NameSourceHolder {
	
	private String name;
	private Target source;
	
	public NameSourceHolder(Target source, String name) {
		this.name = name;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public Target getSource() {
		return source;
	}
}
