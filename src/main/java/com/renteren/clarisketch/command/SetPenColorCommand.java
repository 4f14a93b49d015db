/*
 * Command tagged SetPenColor that carries a pen color as an int.
 */
package com.renteren.clarisketch.command;

public class SetPenColorCommand extends Command {
	private int color;

	public SetPenColorCommand(int color) {
		type = CommandType.SetPenColor;
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
