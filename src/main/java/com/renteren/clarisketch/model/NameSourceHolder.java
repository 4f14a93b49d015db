package com.renteren.clarisketch.model;

import com.d.a.ae;

public class NameSourceHolder {
	
	private String name;
	private ae source;
	
	public NameSourceHolder(ae source, String name) {
		this.name = name;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public ae getSource() {
		return source;
	}
}
