/*
 * Command tagged SetPenWidth that carries a float stroke width, which getWidth returns unchanged.
 */
package com.renteren.clarisketch.command;

public class SetPenWidthCommand extends Command {
	private float width;

	public SetPenWidthCommand(float width) {
		type = CommandType.SetPenWidth;
		this.width = width;
	}

	public float getWidth() {
		return width;
	}
}
