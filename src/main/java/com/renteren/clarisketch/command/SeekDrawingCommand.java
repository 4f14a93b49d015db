/*
 * Command that carries a drawing position to seek to, tagged with the SeekDrawing command type.
 */
package com.renteren.clarisketch.command;

public class SeekDrawingCommand extends Command {
	private int position;

	public SeekDrawingCommand(int position) {
		type = CommandType.SeekDrawing;
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
