/*
 * A Button that reads a command name from the MenuCommand attributes and, on click, sends a
 * matching Command to its Context when that context is a CommandListener.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.CommandType;

public class TextButton extends Button implements View.OnClickListener {
	protected CommandType commandId;
	protected Command command;

	public TextButton(Context context) {
		super(context);
	}

	public TextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public TextButton(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		readAttributes(context, attrs);
	}

	/**
	 * Only the constructors that take an AttributeSet call this, so a button built from a Context
	 * alone has no command and no click listener.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context
				.obtainStyledAttributes(attrs, R.styleable.MenuCommand);

		// index 0 of the MenuCommand styleable holds the command id
		String s = a.getString(0);
		if (s != null) {
			try {
				commandId = CommandType.valueOf(s);
				command = new Command(commandId);
			} catch (IllegalArgumentException e) {
				Log.e("clarisketch", "Unknown MenuCommandId value: " + s);
			}
		}
		a.recycle();
		setOnClickListener(this);
	}

	protected Command getCommand() {
		return command;
	}

	@Override
	public void onClick(View v) {
		if (getCommand() != null && getContext() instanceof CommandListener)
			((CommandListener) getContext()).onCommand(getCommand());
	}
}
