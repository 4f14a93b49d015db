/*
 * Wraps a Command reference that is set in the constructor and only read afterwards, with no
 * setter.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.command.Command;

public class CommandEvent {

	private Command source;
	
	public CommandEvent(Command source) {
		this.source = source;
	}

	public Command getSource() {
		return source;
	}
	
}
