/*
 * Base draw action; type stays None unless a subclass constructor sets it.
 */
package com.renteren.clarisketch.draw;

public class DrawAction {
	
	public enum ActionType { None, Pen }
	
	protected ActionType type = ActionType.None;

}
