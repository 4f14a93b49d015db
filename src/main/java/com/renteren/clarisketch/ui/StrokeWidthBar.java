/*
 * A slider view for choosing a pen or fill stroke width: the user drags a thumb along a
 * wedge-shaped track, and two sample curves preview the width with the current paint. Pen state
 * arrives through apply(DrawAction). A PenAction copies the paint and width and sets the scale
 * maximum to 10 pt for foreground pens or 20 pt otherwise, and a TransformAction rescales the
 * preview stroke. Touch moves map the x position to a fraction and a width. Lifting the finger
 * sends a SetPenWidthCommand to a CommandListener context and dismisses an enclosing PopupWindow.
 * Layout rectangles are recomputed on every draw, and touch-down is tested against valueRect, so a
 * touch before the first draw hits an empty rectangle and is not claimed.
 */
package com.renteren.clarisketch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.PopupWindow;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.SetPenWidthCommand;
import com.renteren.clarisketch.draw.ActionListener;
import com.renteren.clarisketch.draw.DrawAction;
import com.renteren.clarisketch.draw.DrawingController;
import com.renteren.clarisketch.draw.PenAction;
import com.renteren.clarisketch.draw.TransformAction;
import com.renteren.language.AppUtils;
import com.renteren.language.DimenParser;

import java.lang.ref.WeakReference;

public class StrokeWidthBar extends View implements ActionListener {
	protected int padding;
	protected float handleSize;
	protected float handleRadius;
	protected int textSize;
	/**
	 * Current width in points; it may be fractional while dragging and is rounded when shown or
	 * committed.
	 */
	protected float strokeWidth;
	protected int minStrokeWidth = 1;
	protected int maxStrokeWidth = 10;
	/**
	 * Paint width before widthScale is applied, kept so each TransformAction scales from this base
	 * instead of compounding on an already scaled width.
	 */
	protected float baseStrokeWidth;
	protected boolean isPen;
	protected Paint trackPaint;
	/**
	 * Bottom strip holding the slider; a touch-down must land inside it for the gesture to be
	 * claimed.
	 */
	protected RectF valueRect;
	protected Paint textPaint;
	protected Paint strokePaint;
	protected Path trianglePath;
	protected Path curvePath;
	protected Path clipPath;

	protected PointF startPoint;
	protected PointF endPoint;
	protected PointF thumbPoint;
	protected RectF bounds;

	protected RectF trackRect;
	protected float inset;
	/**
	 * Thumb position from 0 at startPoint to 1 at endPoint, kept equal to strokeWidth /
	 * maxStrokeWidth.
	 */
	protected float fraction;
	/**
	 * Scale from the latest TransformAction, multiplied into the preview stroke width.
	 */
	protected float widthScale = 1;
	private Bitmap icon = null;

	public StrokeWidthBar(Context context) {
		super(context);
		startPoint = new PointF();
		endPoint = new PointF();
		thumbPoint = new PointF();
		bounds = new RectF();
		valueRect = new RectF();
		trackRect = new RectF();
		trianglePath = new Path();
		curvePath = new Path();
		clipPath = new Path();
		readAttributes(context, null);
	}

	public StrokeWidthBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		startPoint = new PointF();
		endPoint = new PointF();
		thumbPoint = new PointF();
		bounds = new RectF();
		valueRect = new RectF();
		trackRect = new RectF();
		trianglePath = new Path();
		curvePath = new Path();
		clipPath = new Path();
		readAttributes(context, attrs);
	}

	public StrokeWidthBar(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		startPoint = new PointF();
		endPoint = new PointF();
		thumbPoint = new PointF();
		bounds = new RectF();
		valueRect = new RectF();
		trackRect = new RectF();
		trianglePath = new Path();
		curvePath = new Path();
		clipPath = new Path();
		readAttributes(context, attrs);
	}

	@SuppressLint("NewApi")
	private void readAttributes(Context context, AttributeSet attrs) {
		// setLayerType exists only from Honeycomb on, so older versions skip it and draw with
		// their default layer.
		if (AppUtils.isHoneycombOrLater())
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		context.obtainStyledAttributes(attrs, R.styleable.StrokeWidthBar).recycle();
		strokePaint = DrawingController.createDefaultPaint();
		// Seeds the base width from the default paint so a TransformAction arriving before any
		// PenAction still has a width to scale.
		baseStrokeWidth = strokePaint.getStrokeWidth();
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(0x88000000);
		trackPaint = new Paint();
		trackPaint.setColor(0x22000000);
		trackPaint.setStyle(Paint.Style.FILL);
		trackPaint.setAntiAlias(true);
		trackPaint.setStrokeWidth(DimenParser.parse("1dp"));
		padding = AppUtils.dpToPx(10f);
		handleSize = AppUtils.dpToPx(32f);
		handleRadius = handleSize / 2;
		textSize = AppUtils.dpToPx(16f);
		textPaint.setTextSize(textSize);

	}

	protected void drawBackground(Canvas canvas) {
		trackPaint.setColor(Color.WHITE);
		canvas.drawRoundRect(trackRect, 5, 5, trackPaint);
	}

	@Override
	public void apply(DrawAction action) {
		if (action instanceof PenAction) {
			PenAction pen = (PenAction) action;
			// Copies the pen's paint so that changing the preview width never alters the pen's own
			// Paint.
			strokePaint = new Paint(pen.paint);
			baseStrokeWidth = pen.paint.getStrokeWidth();
			strokePaint.setStrokeWidth(baseStrokeWidth * widthScale);
			strokeWidth = AppUtils.pxToPt(pen.strokeWidth);
			isPen = pen.foreground;
			maxStrokeWidth = pen.foreground ? 10 : 20;
			loadIcon(isPen);
			// Example: a 5 pt foreground pen gives 5 / 10 = 0.5, while a 5 pt background pen gives
			// 5 / 20 = 0.25.
			fraction = strokeWidth / maxStrokeWidth;
			invalidate();
		} else if (action instanceof TransformAction) {
			widthScale = ((TransformAction) action).getScale();
			// No invalidate here, so the scaled width appears on the next draw.
			strokePaint.setStrokeWidth(baseStrokeWidth * widthScale);
		}
	}

	/**
	 * Recycles the previous icon under the same lock that getIcon uses, then decodes the pen or
	 * roller drawable and scales it to a square of textSize + padding pixels (16 dp + 10 dp = 26
	 * dp).
	 */
	protected void loadIcon(boolean isPen) {
		synchronized (this) {
			if (icon != null) {
				icon.recycle();
				icon = null;
			}
		}
		Bitmap originalIcon = BitmapFactory.decodeResource(getResources(), isPen ? R.drawable.pen_black : R.drawable.paint_roller_black);
		icon = Bitmap.createScaledBitmap(originalIcon, textSize + padding, textSize + padding, true);
		originalIcon.recycle();
	}

	protected boolean commitValue() {
		if (getContext() instanceof CommandListener)
			((CommandListener) getContext()).onCommand(new SetPenWidthCommand(AppUtils.ptToPx(Math.round(strokeWidth))));
		dismissPopup();
		// Always consumes the up event.
		return true;
	}

	protected boolean updateFromTouch(MotionEvent e) {
		// Linear map of touch x onto the track, clamped to 0..1; with startPoint.x 100 and
		// endPoint.x 500, x = 300 gives 0.5, and any x left of 100 gives 0.
		fraction = Math.min(1f, Math.max(0f, (e.getX() - startPoint.x) / (endPoint.x - startPoint.x)));
		// Example: fraction 0.5 with max 10 gives 5 pt; fraction 0 is raised to the 1 pt floor.
		strokeWidth = Math.min(maxStrokeWidth, Math.max(1f, fraction * maxStrokeWidth));
		// Previews the same rounded pixel width that commitValue will send, scaled by the current
		// zoom.
		strokePaint.setStrokeWidth(AppUtils.ptToPx(Math.round(strokeWidth)) * widthScale);
		invalidate();
		return true;
	}

	/**
	 * Climbs the parent chain to the first View whose tag is a WeakReference and dismisses it if
	 * the reference still holds a PopupWindow; it stops at that first tagged ancestor either way.
	 */
	protected void dismissPopup() {
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent instanceof View && ((View) parent).getTag() instanceof WeakReference) {
				WeakReference<?> ref = (WeakReference<?>) ((View) parent).getTag();
				if (ref.get() instanceof PopupWindow)
					((PopupWindow) ref.get()).dismiss();
				break;
			}
			parent = parent.getParent();
		}
	}

	protected Bitmap getIcon() {
		synchronized (this) {
			return icon;
		}
	}

	protected String getTitleText() {
		return String.format("%s stroke width", isPen ? "Pen" : "Fill");
	}

	protected String getValueText() {
		return String.format("%d pt", Math.round(strokeWidth));

	}

	/**
	 * Frees the icon bitmap on detach; getIcon then returns null and onDraw skips the icon until
	 * the next PenAction reloads it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		synchronized (this) {
			if (icon != null)
				icon.recycle();
			icon = null;
		}

		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Layout from the canvas size: bounds is inset by padding, valueRect is the bottom band of
		// handleSize + 20 dp, and trackRect spans from below the title row down to valueRect.
		bounds.set(padding, padding, canvas.getWidth() - padding, canvas.getHeight() - padding);
		valueRect.set(bounds.left, bounds.bottom - handleSize - AppUtils.dpToPx(20f), bounds.right, bounds.bottom);
		trackRect.set(bounds.left, bounds.top + textSize + padding, bounds.right, valueRect.top);
		// Both ends sit handleRadius inside the edges and at the handle's vertical center, so the
		// thumb circle never leaves bounds.
		startPoint.set(bounds.left + handleRadius, bounds.bottom - handleRadius);
		endPoint.set(bounds.right - handleRadius, bounds.bottom - handleRadius);
		// Restores the translucent track color, because the previous draw left this paint white
		// with half alpha.
		trackPaint.setColor(0x22000000);
		trianglePath.reset();
		trianglePath.moveTo(startPoint.x, startPoint.y);
		// The wedge starts as a point at the left and widens to 20 dp tall at the right end,
		// showing width growing to the right.
		trianglePath.lineTo(endPoint.x, endPoint.y + AppUtils.dpToPx(10f));
		trianglePath.lineTo(endPoint.x, endPoint.y - AppUtils.dpToPx(10f));
		trianglePath.lineTo(startPoint.x, startPoint.y);
		canvas.drawPath(trianglePath, trackPaint);
		// Interpolates between the ends; both share a y value, so only x changes with fraction.
		thumbPoint.set(startPoint.x + fraction * (endPoint.x - startPoint.x), startPoint.y + fraction * (endPoint.y - startPoint.y));
		canvas.drawCircle(thumbPoint.x, thumbPoint.y, handleRadius, trackPaint);
		trackPaint.setAlpha(0x80);
		// The inner dot grows with the value, from radius 0 at fraction 0 up to 10 dp at the
		// maximum.
		canvas.drawCircle(thumbPoint.x, thumbPoint.y, AppUtils.dpToPx(10f) * fraction, trackPaint);
		// drawBackground leaves trackPaint opaque white, and the icon is drawn with that paint.
		drawBackground(canvas);
		if (getIcon() != null)
			canvas.drawBitmap(getIcon(), bounds.left, bounds.top, trackPaint);
		// Clears any shadow left from the value text of the previous draw so the title has none.
		textPaint.setShadowLayer(0f, 0f, 0f, Color.WHITE);
		String text = getTitleText();
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, bounds.left + textSize + padding, bounds.top + textSize, textPaint);

		clipPath.reset();
		clipPath.addRoundRect(trackRect, 5, 5, Path.Direction.CCW);
		// The clip stays in force for the rest of onDraw, so both sample curves and the value text
		// are confined to the rounded track.
		canvas.clipPath(clipPath);
		inset = padding * 2;
		curvePath.reset();
		curvePath.moveTo(trackRect.left + inset, trackRect.top + inset);
		// First sample: an S-curve from the top-left inset corner down to 70% of the track width
		// at the bottom.
		curvePath.cubicTo(trackRect.left + inset, trackRect.bottom - inset, trackRect.left + trackRect.width() * 0.70f, trackRect.top + inset, trackRect.left + trackRect.width() * 0.70f, trackRect.bottom - inset);
		canvas.drawPath(curvePath, strokePaint);
		curvePath.reset();
		curvePath.moveTo(trackRect.left + trackRect.width() / 2f, trackRect.bottom - inset);
		// Second sample: rises from the bottom middle and bends right to end halfway down the
		// right edge.
		curvePath.cubicTo(trackRect.left + trackRect.width() / 2f, trackRect.top + inset, trackRect.left + trackRect.width() * 0.70f, trackRect.top + inset, trackRect.right - inset, trackRect.top + trackRect.height() / 2f);
		canvas.drawPath(curvePath, strokePaint);
		textPaint.setShadowLayer(2f, 0f, 0f, Color.WHITE);
		canvas.drawText(getValueText(), trackRect.left + padding, trackRect.bottom - padding, textPaint);

	}

	/**
	 * Width always takes the spec size; height prefers 200 dp: EXACTLY uses the spec, AT_MOST
	 * takes the smaller value (a 150 dp limit gives 150 dp), and UNSPECIFIED gives 200 dp.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int prefSize = AppUtils.dpToPx(200f);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int resultHeight = prefSize;
		if (heightMode == MeasureSpec.EXACTLY)
			resultHeight = heightSize;
		else if (heightMode == MeasureSpec.AT_MOST)
			resultHeight = Math.min(prefSize, heightSize);
		setMeasuredDimension(widthSize, resultHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// Returning true only for a down inside valueRect claims the gesture, so the later
			// MOVE and UP events are delivered here; a down elsewhere returns false and the rest
			// of that gesture is not delivered.
			return valueRect.contains(e.getX(), e.getY());
		} else if (e.getAction() == MotionEvent.ACTION_MOVE)
			return updateFromTouch(e);
		else if (e.getAction() == MotionEvent.ACTION_UP)
			return commitValue();
		return false;
	}
}
