/*
 * Command tagged SetPenLevel that carries the Layer, foreground or background, to draw on.
 */
package com.renteren.clarisketch.command;

import com.renteren.clarisketch.draw.Layer;

public class SetPenLevelCommand extends Command {
	private Layer level;

	public SetPenLevelCommand(Layer level) {
		this.level = level;
		type = CommandType.SetPenLevel;
	}

	public Layer getLevel() {
		return level;
	}
}
