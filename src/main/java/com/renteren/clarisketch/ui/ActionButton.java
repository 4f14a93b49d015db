/*
 * Floating action button that reads a command name from its XML attributes and, when clicked,
 * posts a CommandEvent with that command on the default event bus. When the attribute is missing
 * or names no CommandType constant, command stays null and clicks do nothing.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.model.CommandEvent;

public class ActionButton extends FloatingActionButton implements View.OnClickListener {

    protected Command command;

    public ActionButton(Context context) {
        super(context);
        init(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuCommand);
            // Index 0 is the first attribute of the MenuCommand styleable; its string must match a
            // CommandType constant name exactly.
            String cmdString = a.getString(0);
            if(cmdString != null) {
                try {
                    CommandType cmd = CommandType.valueOf(cmdString);
                    this.command = new Command(cmd);
                }
                catch (IllegalArgumentException e) {
                    Log.e("clarisketch", "Unknown MenuCommandId value: " + cmdString);
                }
            }
            a.recycle();
        }

        // The button listens to its own clicks, so a listener set later by other code replaces
        // this one and stops the posting.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (command != null) {
            de.greenrobot.event.EventBus.getDefault().post(new CommandEvent(command));
        }
    }
}
