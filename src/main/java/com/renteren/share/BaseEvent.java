package com.renteren.share;

public abstract class BaseEvent extends com.b.a.a.c {

	public int type;

	public BaseEvent(int type) {
		this.type = type;
	}
}
