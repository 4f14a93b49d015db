/*
 * A LinearLayout that swallows every touch reaching it, so touches on its empty areas never fall
 * through to views behind it, while children still get first chance to handle them.
 */
package com.renteren.clarisketch.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearLayoutOpaque extends LinearLayout
{
	public LinearLayoutOpaque(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public LinearLayoutOpaque(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returning true claims the whole gesture, so later moves and the release also end here.
		return true;
	}
}
