/*
 * Base command that carries a CommandType, Unknown by default, and a public hasUndo flag.
 */
package com.renteren.clarisketch.command;

public class Command {
	protected CommandType type;
	public boolean hasUndo = false;

	public Command() {
		this(CommandType.Unknown);
	}

	public Command(CommandType type) {
		this.type = type;
	}

	public CommandType getType() {
		return type;
	}
}
