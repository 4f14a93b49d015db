package com.renteren.clarisketch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView
{
	@Override
	public int computeVerticalScrollOffset()
	{
		return super.computeVerticalScrollOffset();
	}

	/**
	 * Explicit constructor.
	 *
	 * Recall that to inflate a view from XML, the framework uses the two-argument constructor
	 * {@link GridView#GridView(android.content.Context, android.util.AttributeSet)}.
	 *
	 * @param context  context in which your GridView is running
	 * @param attrs specified in the layout file
	 */
	public MyGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
