/*
 * Command tagged SetPenAlpha that carries a float pen alpha.
 */
package com.renteren.clarisketch.command;

public class SetPenAlphaCommand extends Command {
	private float alpha;

	public SetPenAlphaCommand(float alpha) {
		type = CommandType.SetPenAlpha;
		this.alpha = alpha;
	}

	public int getAlphaValue() {
		// Scales by 255 and truncates, so 0.5 gives 127.
		return (int) (alpha * 255);
	}
}
