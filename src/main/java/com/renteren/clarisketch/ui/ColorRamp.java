/*
 * Blends two packed ARGB colors channel by channel, giving the stored start and end colors at the
 * two ends of a sequence and linear mixes in between.
 */
package com.renteren.clarisketch.ui;

public class ColorRamp
{
	private int startColor;
	private int endColor;
	public int position;

	public ColorRamp(int startColor, int endColor, int position)
	{
		this.startColor = startColor;
		this.endColor = endColor;
		this.position = position;
	}

	public int interpolate(float delta, int start, int end)
	{
		int a1 = (start >> 24) & 0xff;
		int r1 = (start >> 16) & 0xff;
		int g1 = (start >> 8) & 0xff;
		int b1 = start & 0xff;
		int a2 = (end >> 24) & 0xff;
		int r2 = (end >> 16) & 0xff;
		int g2 = (end >> 8) & 0xff;
		int b2 = end & 0xff;
		// Each channel moves from its start value toward its end value by delta, is truncated, and
		// the sum is shifted back into its byte.
		int a = a1 + (int) (delta * (a2 - a1)) << 24;
		int r = r1 + (int) (delta * (r2 - r1)) << 16;
		int g = g1 + (int) (delta * (g2 - g1)) << 8;
		int b = b1 + (int) (delta * (b2 - b1));
		return a | r | g | b;
	}

	/**
	 * For length 5 and index 2, delta is 0.4, so a channel going from 0 to 255 becomes 102.
	 */
	public int colorAt(int length, int index)
	{
		if (index == 0)
			return startColor;
		if (index == length - 1)
			return endColor;
		float delta = (index) / (float) length;
		return interpolate(delta, startColor, endColor);
	}
}
