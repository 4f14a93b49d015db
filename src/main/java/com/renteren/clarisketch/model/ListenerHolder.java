package com.renteren.clarisketch.model;

public class ListenerHolder {

	private SelectionListener listener;
	
	public SelectionListener getListener() {
		return listener;
	}
}
