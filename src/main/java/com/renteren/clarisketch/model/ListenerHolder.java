/*
 * Wraps a SelectionListener that is fixed at construction and exposed through a single getter with
 * no setter.
 */
package com.renteren.clarisketch.model;

public class ListenerHolder {

	private SelectionListener listener;
	
	public ListenerHolder(SelectionListener listener) {
		this.listener = listener;
	}

	public SelectionListener getListener() {
		return listener;
	}
}
