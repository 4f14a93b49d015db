/*
 * Draws a sample stroke: a cubic curve from the top right to the bottom left, clipped to the
 * bounds. The clip has rounded corners when the radius is positive. A checkerboard appears behind
 * the stroke only when the paint is translucent. The static stripePaint is also used by
 * SelectableGrid when striped is set. getPadding reports 8 dp on every side.
 */
package com.renteren.clarisketch.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.renteren.language.AppUtils;

public class StripedDrawable extends Drawable
{
	/**
	 * Created once when the class loads and shared by all users, so callers should not modify it.
	 */
	public static final Paint stripePaint = createStripePaint(); //one shared instance is enough for every drawable

	/**
	 * creates a paint with a repeating checkerboard shader of translucent dark squares
	 *
	 * @return the new paint
	 */
	private static Paint createStripePaint()
	{
		// A square tile of 6 dp. Two opposite quarters are filled, giving 3 dp checker squares.
		Bitmap tile = Bitmap.createBitmap(AppUtils.dpToPx(6), AppUtils.dpToPx(6), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tile);
		Paint squarePaint = new Paint();
		squarePaint.setAntiAlias(true);
		squarePaint.setStyle(Paint.Style.FILL);
		// Translucent black, so the squares darken whatever lies underneath.
		squarePaint.setColor(0x33000000);
		canvas.drawRect(0, 0, tile.getWidth() / 2, tile.getWidth() / 2, squarePaint);
		canvas.drawRect(tile.getWidth() / 2, tile.getWidth() / 2, tile.getWidth(), tile.getWidth(), squarePaint);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Repeats the tile in both directions to cover any rectangle drawn with this paint.
		BitmapShader shader = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setShader(shader);
		return paint;
	}

	protected Paint paint;
	protected float radius;
	protected int color;

	protected Path path = new Path(); //strokePath
	protected Path clipPath = new Path(); //area of the rect without the corners
	protected float halfStroke;

	private RectF tmpRect = new RectF();
	private RectF boundsRect = new RectF();
	private Rect paddingRect = new Rect();

	public StripedDrawable(Paint paint, int color, float radius)
	{
		this.paint = paint;
		this.color = color;
		this.radius = radius;
	}

	public void setPaint(Paint paint)
	{
		this.paint = paint;
		// Asks the host view to redraw with the new paint.
		invalidateSelf();
	}

	public void drawRoundedStripes(RectF outerRect, Canvas canvas, float corners)
	{
		canvas.save();
		{
			clipPath.reset();
			// A positive corner value clips to a rounded rectangle; otherwise the clip is a plain
			// rectangle.
			if (corners > 0)
				clipPath.addRoundRect(outerRect, corners, corners, Path.Direction.CCW);
			else
				clipPath.addRect(outerRect, Path.Direction.CCW);
			canvas.clipPath(clipPath);

			// An opaque paint would hide the checkerboard, so it is drawn only for alpha below
			// 255.
			if (paint.getAlpha() < 255)
				canvas.drawRect(outerRect, stripePaint);

			// Moving each end in by half the stroke width keeps the butt-capped ends inside the
			// left and right edges.
			halfStroke = paint.getStrokeWidth() / 2.0f;
			paint.setStrokeCap(Paint.Cap.BUTT);
			path.reset();
			// The curve runs from the top right to the bottom left, the mirror image of the sample
			// curve in SelectableGrid.
			path.moveTo(outerRect.right - halfStroke, outerRect.top);
			path.cubicTo(
					outerRect.right - halfStroke, outerRect.height() * 0.7f,
					outerRect.left + halfStroke, outerRect.height() * 0.3f,
					outerRect.left + halfStroke, outerRect.bottom
			);
			canvas.drawPath(path, paint);
		}
		canvas.restore();
	}

	@Override
	public void draw(Canvas canvas)
	{
		getPadding(paddingRect);
		// The stripes fill the full bounds; the padding fetched into paddingRect does not shrink
		// them.
		boundsRect.set(getBounds());
		drawRoundedStripes(boundsRect, canvas, this.radius);
	}

	@Override
	public void setAlpha(int alpha)
	{ }

	@Override
	public void setColorFilter(ColorFilter cf)
	{ }

	@Override
	public int getOpacity()
	{
		// Reported as translucent because the stripes and a partly transparent paint let content
		// show through.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean getPadding(Rect padding)
	{
		// The 8 dp padding is returned on all four sides, and true signals that padding exists.
		int pad = AppUtils.dpToPx(8);
		padding.set(pad, pad, pad, pad);
		return true;
	}
}
