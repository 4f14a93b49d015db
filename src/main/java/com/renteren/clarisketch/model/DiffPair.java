/*
 * Holds a name with two PlayerState values, before and after, which their getters return
 * unchanged.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.media.PlayerState;

public class DiffPair {
	
	private PlayerState before;
	private PlayerState after;
	private String name;
	
	public DiffPair(String name, PlayerState before, PlayerState after) {
		this.name = name;
		this.before = before;
		this.after = after;
	}

	public PlayerState getBefore() {
		return before;
	}

	public PlayerState getAfter() {
		return after;
	}
	
}
