/*
 * Draw action holding the CommandType it was constructed with.
 */
package com.renteren.clarisketch.draw;

import com.renteren.clarisketch.command.CommandType;

public class ObjectAction extends DrawAction {

	private CommandType source;

	public ObjectAction(CommandType source) {
		this.source = source;
	}
}
