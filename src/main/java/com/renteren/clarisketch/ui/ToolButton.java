/*
 * A toolbar button that sends its command to the hosting context when that context is a
 * CommandListener. In toggle mode it also marks itself selected and deselects other buttons found
 * under the activity's content view.
 */
package com.renteren.clarisketch.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.CommandType;

public class ToolButton extends ToolbarButton {
	public ToolButton(Context context) {
		super(context);
	}

	public ToolButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolButton(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	public void activate() {
		if (getCommand() != null && getContext() instanceof CommandListener)
			((CommandListener) getContext()).onCommand(getCommand());
		if (toggles) {
			setSelected(true);
			selectExclusive();
		}
	}

	@Override
	public void setCommand(Command cmd, int iconResId) {
		// A SetPen command replaces the icon and command only when there is no current command or
		// the current one is SetPen or SetToolDrawLine. Any other command type always replaces
		// them. For example, when a different tool is current, SetPen leaves both unchanged, but
		// selectAndRefresh still runs.
		if (cmd.getType() != CommandType.SetPen || currentCommand == null || currentCommand.getType() == CommandType.SetPen || currentCommand.getType() == CommandType.SetToolDrawLine) {
			setImageResource(iconResId);
			iconChanged = true;
			currentCommand = cmd;
		}
		selectAndRefresh();
	}

	@Override
	protected void selectExclusive() {
		// Passes the activity's content root to deselectSiblings rather than this view's parent.
		// The cast requires the context to be an Activity.
		deselectSiblings((ViewGroup) ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content), true);
	}

	@Override
	public void setSelected(boolean sel) {
		super.setSelected(sel);
	}
}
