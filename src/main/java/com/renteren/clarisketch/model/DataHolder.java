package com.renteren.clarisketch.model;

import com.renteren.clarisketch.ImageItem;

public class DataHolder {

	private ImageItem state;
	
	public DataHolder(ImageItem state) {
		this.state = state;
	}
}
