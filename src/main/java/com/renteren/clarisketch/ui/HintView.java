/*
 * Lays out a hint panel next to an anchor view inside a container. The anchor and the side come
 * from styled attributes. readAttributes takes the first non-zero resource id among seven position
 * attributes and stores it as anchorId together with that position. layoutAroundAnchor then
 * converts the anchor's bounds into container coordinates by summing offsets up the parent chain,
 * places the hint on the chosen side overlapping the anchor by a fixed correction, and records the
 * anchor's midpoint in center.
 */
package com.renteren.clarisketch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renteren.clarisketch.R;
import com.renteren.language.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class HintView extends LinearLayout
{
	/**
	 * Centre of the anchor in container coordinates. It stays null until layoutAroundAnchor or
	 * setAnchor computes it.
	 */
	protected Point center = null;
	/**
	 * The one-argument constructor leaves this at NO_ID (-1), so layoutAroundAnchor returns early
	 * for such hints.
	 */
	private int anchorId = View.NO_ID;
	private HintPosition position;

	public HintView(Context context)
	{
		super(context);
	}

	public HintView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs);
	}

	@SuppressLint("NewApi")
	public HintView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Adds each view's left offset while walking up to parent, which must be an ancestor of view.
	 * For example, a view at left 30 inside a child at left 100 of the container gives 130.
	 */
	private int leftRelativeTo(View view, View parent)
	{
		if (view.getParent() == parent)
			return view.getLeft();
		else
			return view.getLeft() + leftRelativeTo((View)view.getParent(), parent);
	}

	private int topRelativeTo(View view, View parent)
	{
		if (view.getParent() == parent)
			return view.getTop();
		else
			return view.getTop() + topRelativeTo((View)view.getParent(), parent);
	}

	private Rect boundsRelativeTo(View view, View parent)
	{
		int left = leftRelativeTo(view, parent);
		int top = topRelativeTo(view, parent);
		return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
	}

	/**
	 * The half sizes are rounded separately, so a 41 px wide anchor at left 100 gets a centre x of
	 * 100 + round(20.5) = 121.
	 */
	private void updateCenter(View anchor, View container)
	{
		int left = leftRelativeTo(anchor, container);
		int top = topRelativeTo(anchor, container);

		float centerX = (float)anchor.getWidth() / 2;
		float centerY = (float)anchor.getHeight() / 2;
		center = new Point(left + Math.round(centerX), top + Math.round(centerY));
	}

	public void layoutAroundAnchor(ViewGroup anchorContainer, int l, int t, int r, int b)
	{
		// A zero anchor means no position attribute was set, and unknown means no side was chosen.
		// In either case the hint keeps its default layout.
		if (anchorId <= 0 || position == HintPosition.unknown)
			return;

		View anchor = anchorContainer.findViewById(anchorId);
		if (anchor == null)
			return;

		Rect anchorBounds = boundsRelativeTo(anchor, anchorContainer);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		Rect layoutBounds = new Rect();
		// These coordinates centre the hint on the anchor's axis. For example, an anchor at left
		// 100 and width 40 with a hint width of 120 gives x = 100 + 20 - 60 = 60.
		int centerX = anchorBounds.left + anchorBounds.width() / 2 - w / 2;
		int centerY = anchorBounds.top + anchorBounds.height() / 2 - h / 2;

		switch (position)
		{
			case top:
				// The hint sits above the anchor and is shifted down by the correction so that it
				// overlaps the anchor's top edge. With the anchor top at 200, a hint height of 60
				// and a correction of c, it spans from 140 + c to 200 + c.
				layoutBounds.set(centerX, anchorBounds.top - h + getPositionCorrection(), centerX + w, anchorBounds.top + getPositionCorrection());
				break;
			case topLeft:
				// The hint's right edge is aligned to the anchor's right edge, so the hint extends
				// leftward above it.
				layoutBounds.set(anchorBounds.right - w, anchorBounds.top - h + getPositionCorrection(), anchorBounds.right, anchorBounds.top + getPositionCorrection());
				break;
			case topRight:
				layoutBounds.set(anchorBounds.left, anchorBounds.top - h + getPositionCorrection(), anchorBounds.left + w, anchorBounds.top + getPositionCorrection());
				break;
			case bottom:
				layoutBounds.set(centerX, anchorBounds.bottom - getPositionCorrection(), centerX + w, anchorBounds.bottom + h - getPositionCorrection());
				break;
			case bottomLeft:
				layoutBounds.set(anchorBounds.right - w, anchorBounds.bottom - getPositionCorrection(), anchorBounds.right, anchorBounds.bottom + h - getPositionCorrection());
				break;
			case left:
				// The hint ends at the anchor's left edge plus the correction and is vertically
				// centred on the anchor.
				layoutBounds.set(anchorBounds.left + getPositionCorrection() - w, centerY, anchorBounds.left + getPositionCorrection(), centerY + h);
				break;
			case right:
				layoutBounds.set(anchorBounds.right - getPositionCorrection(), centerY, anchorBounds.right + w - getPositionCorrection(), centerY + h);
				break;
		}

		layout(layoutBounds.left, layoutBounds.top, layoutBounds.right, layoutBounds.bottom);
		// The centre is refreshed after every layout so it follows the anchor as it moves.
		updateCenter(anchor, anchorContainer);
	}

	/**
	 * This is the overlap applied toward the anchor on every side.
	 */
	protected int getPositionCorrection()
	{
		return AppUtils.dpToPx(10.0F);
	}

	/**
	 * Recomputes center against the nearest RelativeLayoutHints ancestor. Without one, center is
	 * left unchanged.
	 */
	public void setAnchor(View anchor)
	{
		View parent = AppUtils.findParentOfType(this, RelativeLayoutHints.class);
		if (parent == null)
			return;

		updateCenter(anchor, parent);
	}

	@SuppressLint("NewApi")
	private void readAttributes(Context context, AttributeSet attrs)
	{
		// Attribute indices 0 to 6 are read as top, topLeft, topRight, bottom, bottomLeft, left
		// and right, in that order.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Hint);

		anchorId = 0;
		position = HintPosition.unknown;

		Map<HintPosition, Integer> positions = new HashMap<HintPosition, Integer>();
		positions.put(HintPosition.top, a.getResourceId(0, 0));
		positions.put(HintPosition.topLeft, a.getResourceId(1, 0));
		positions.put(HintPosition.topRight, a.getResourceId(2, 0));
		positions.put(HintPosition.bottom, a.getResourceId(3, 0));
		positions.put(HintPosition.bottomLeft, a.getResourceId(4, 0));
		positions.put(HintPosition.left, a.getResourceId(5, 0));
		positions.put(HintPosition.right, a.getResourceId(6, 0));

		// Stops at the first position whose attribute holds a non-zero resource id. If no
		// attribute is set, anchorId stays 0 and position stays unknown.
		for (HintPosition pos : positions.keySet())
		{
			if (positions.get(pos) != 0)
			{
				position = pos;
				anchorId = positions.get(pos);
				break;
			}
		}

		a.recycle();
	}

	/**
	 * The unknown value marks a hint with no anchor attribute.
	 */
	private enum HintPosition
	{
		unknown,
		top,
		topLeft,
		topRight,

		left,
		bottom,
		bottomLeft,
		right;
	}
}
