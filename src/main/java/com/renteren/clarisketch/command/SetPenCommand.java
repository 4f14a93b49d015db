/*
 * Command tagged SetPen that carries a Paint and a target Layer; the public pen Integer stays null
 * unless a caller sets it.
 */
package com.renteren.clarisketch.command;

import android.graphics.Paint;

import com.renteren.clarisketch.draw.Layer;

public class SetPenCommand extends Command {
	private Paint paint;
	private Layer level;
	public Integer pen;

	public SetPenCommand(Paint paint, Layer level) {
		this.paint = paint;
		this.level = level;
		type = CommandType.SetPen;
	}

	public Paint getPaint() {
		return paint;
	}

	public Layer getLevel() {
		return level;
	}
}
