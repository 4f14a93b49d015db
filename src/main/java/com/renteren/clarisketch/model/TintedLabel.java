package com.renteren.clarisketch.model;

import com.renteren.clarisketch.media.TimedValue;

public class TintedLabel {

	private String text;
	private TimedValue style = null;
	
	public TintedLabel(String text) {
		this.text = text;
	}
	
	public TintedLabel(String text, TimedValue style) {
		this.style = style;
		this.text = text;
	}

	public TimedValue getStyle() {
		return style;
	}

	public String getText() {
		return text;
	}
	
	public boolean hasStyle() {
		return style != null;
	}
}
