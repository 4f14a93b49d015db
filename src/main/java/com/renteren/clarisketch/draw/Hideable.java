package com.renteren.clarisketch.draw;

public interface Hideable {
	public boolean isHidden();
}
