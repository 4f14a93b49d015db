package com.renteren.clarisketch.ui;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;

/**
 * Simple {@link AnimationDrawable} that switches between transparent and a faint blue every half second
 */
public class BlinkDrawable extends AnimationDrawable
{

	public BlinkDrawable()
	{
		final int frameLength = 500;
		final int faintAlpha = 0x22000000; //about 13% opacity

		// The alpha byte is zero, so this frame is fully transparent.
		addFrame(new ColorDrawable(0xffffff), frameLength);
		addFrame(new ColorDrawable(faintAlpha + 0x0099cc), frameLength);

		// Loops until stopped instead of ending on the last frame.
		setOneShot(false);
	}

}
