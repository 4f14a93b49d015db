/*
 * A dialog preference that stores a float between 0 and 1. Each time the dialog opens, a new
 * SeekBar with 1000 steps is built for it. When the dialog is confirmed, the bar position is
 * converted back to a float, the change listener may reject it, and otherwise setValue clamps,
 * persists and notifies.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SliderPreference extends DialogPreference {
	private static final int SEEKBAR_RESOLUTION = 1000;
	private float value;
	private SeekBar seekBar;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getFloat(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the current field, which is 0 until set, is the fallback if nothing is
		// persisted; otherwise the XML default from onGetDefaultValue is applied and persisted.
		setValue(restoreValue ? getPersistedFloat(value) : (Float) defaultValue);
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		// Clamps before persisting, e.g. 1.4 is saved as 1 and -0.2 as 0.
		this.value = Math.max(0, Math.min(value, 1));
		persistFloat(this.value);
		notifyChanged();
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(SEEKBAR_RESOLUTION);
		// For example, a value of 0.25 puts the bar at 250 of 1000.
		seekBar.setProgress(Math.round(value * SEEKBAR_RESOLUTION));
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The cast makes this float division, so a position of 333 becomes 0.333, not 0.
		float newValue = (float) seekBar.getProgress() / SEEKBAR_RESOLUTION;
		// setValue runs only when the dialog was confirmed and no listener rejected the new value.
		if (positiveResult && callChangeListener(newValue))
			setValue(newValue);
		super.onDialogClosed(positiveResult);
	}
}
