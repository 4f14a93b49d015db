/*
 * A slider preference that can show a pulsing background. At construction it copies the blinking
 * flag from a hosting SettingsActivity. Each time a row view is bound while the flag is on, a new
 * BlinkDrawable becomes its background and starts. stopPulse halts the current animation, rewinds
 * it to its first frame and drops the reference.
 */
package com.renteren.clarisketch.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.renteren.clarisketch.SettingsActivity;
import com.renteren.language.AppUtils;

public class MicSensitivityPreference extends SliderPreference
{
	private AnimationDrawable pulseAnimation;
	private boolean blinking = false;

	public MicSensitivityPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readSettings(context);
	}

	public MicSensitivityPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readSettings(context);
	}

	private void readSettings(Context context)
	{
		// Any other context leaves blinking false, so no pulse is shown.
		if (context instanceof SettingsActivity)
		{
			SettingsActivity settings = (SettingsActivity)context;
			blinking = settings.blinking;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void applyBackground(View view, Drawable background)
	{
		// setBackground is used on newer platforms, and setBackgroundDrawable is used on older
		// ones.
		if (AppUtils.isJellyBeanMr1OrLater())
			view.setBackground(background);
		else
			view.setBackgroundDrawable(background);
	}

	public void stopPulse()
	{
		if (pulseAnimation != null)
		{
			pulseAnimation.stop();
			// Frame 0 is selected after stopping so the background shows its first frame and not
			// whatever frame it stopped on.
			pulseAnimation.selectDrawable(0);
			pulseAnimation = null;
		}
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		// A fresh drawable is created on each bind, and pulseAnimation always refers to the most
		// recently bound view's animation.
		if (blinking)
		{
			pulseAnimation = new BlinkDrawable();
			applyBackground(view, pulseAnimation);
			pulseAnimation.start();
		}
	}
}
