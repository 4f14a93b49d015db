/*
 * Carries a single boolean connected state fixed at construction.
 */
package com.renteren.clarisketch.model;

public class ConnectedFlag {

	private boolean connected;
	
	public ConnectedFlag(boolean connected) {
		this.connected = connected;
	}

	public boolean getConnected() {
		return connected;
	}
}
