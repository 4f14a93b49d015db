/*
 * Callback interface whose one method receives a dispatched Command.
 */
package com.renteren.clarisketch.command;

public interface CommandListener {
	public void onCommand(Command command);
}
