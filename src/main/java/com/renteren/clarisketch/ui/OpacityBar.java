/*
 * A slider for pen or fill opacity drawn over a checkerboard. apply loads a copy of the action's
 * paint and sets fraction from its alpha. Touches map the position along the track to 0.05 to 1,
 * and below 1 the value is floored to a 0.05 step for the preview alpha and the percentage label.
 * commitValue sends the stepped value as a SetPenAlphaCommand to a listening context.
 */
package com.renteren.clarisketch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.SetPenAlphaCommand;
import com.renteren.clarisketch.draw.DrawAction;
import com.renteren.clarisketch.draw.PenAction;
import com.renteren.clarisketch.draw.TransformAction;
import com.renteren.language.AppUtils;

public class OpacityBar extends StrokeWidthBar
{
	public OpacityBar(Context context)
	{
		super(context);
		initChecker();
	}

	public OpacityBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initChecker();
	}

	public OpacityBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initChecker();
	}

	@SuppressLint("NewApi")
	private void initChecker()
	{
		// Drawing is done in software when the platform supports layer types.
		if (AppUtils.isHoneycombOrLater())
			setLayerType(LAYER_TYPE_SOFTWARE, null);

		checkerBitmap = Bitmap.createBitmap(AppUtils.dpToPx(20.0F), AppUtils.dpToPx(20.0F), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(checkerBitmap);
		canvas.drawColor(Color.WHITE);

		Paint checkerTile = new Paint();
		checkerTile.setAntiAlias(true);
		checkerTile.setStyle(Paint.Style.FILL);
		checkerTile.setColor(0xFFEEEEEE);

		// The top-left and bottom-right quarters of the white 20 dp tile are painted light grey,
		// which forms one 2x2 checker cell.
		canvas.drawRect(0, 0, checkerBitmap.getWidth()/2, checkerBitmap.getWidth()/2, checkerTile);
		canvas.drawRect(checkerBitmap.getWidth()/2, checkerBitmap.getWidth()/2, checkerBitmap.getWidth(), checkerBitmap.getWidth(), checkerTile);

		checkerPaint = new Paint();
		checkerPaint.setAntiAlias(true);
		// The repeating shader tiles the cell across any shape drawn with checkerPaint.
		checkerPaint.setShader(new BitmapShader(checkerBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
	}

	private Bitmap checkerBitmap;
	private Paint checkerPaint;

	/**
	 * For example, a fraction of 0.37 gives 0.37 - 0.02 = 0.35, while exactly 1 is returned
	 * unchanged.
	 */
	private float currentOpacity()
	{
		// округляем вниз до шага 0.05
		if (fraction < 1F)
			return fraction - fraction % 0.05F;
		else
			return fraction;
	}

	@Override
	protected void drawBackground(Canvas canvas)
	{
		// The track is filled with the checkerboard using a 5 px corner radius, so translucent
		// stroke colours drawn over it show their transparency.
		float r = 5;
		canvas.drawRoundRect(trackRect, r, r, checkerPaint);
	}

	@Override
	public void apply(DrawAction action)
	{
		if (action instanceof PenAction)
		{
			PenAction pen = (PenAction)action;
			// The paint is copied so that later alpha and width changes on the preview do not
			// alter the action's paint.
			strokePaint = new Paint(pen.paint);
			baseStrokeWidth = pen.paint.getStrokeWidth();
			strokePaint.setStrokeWidth(baseStrokeWidth * widthScale);

			strokeWidth = AppUtils.pxToPt(pen.strokeWidth);
			isPen = pen.foreground;
			maxStrokeWidth = pen.foreground ? 10 : 20;

			// The alpha maps onto the slider position. For example, an alpha of 128 gives a
			// fraction of about 0.502.
			fraction = (float)strokePaint.getAlpha() / 255;
			loadIcon(isPen);
			invalidate();
		}
		else if (action instanceof TransformAction)
		{
			// The preview width is recomputed from the stored base width, so repeated transforms
			// do not compound.
			widthScale = ((TransformAction)action).getScale();

			strokePaint.setStrokeWidth(baseStrokeWidth * widthScale);
		}
	}

	@Override
	protected boolean commitValue()
	{
		// The command is sent only when the context is a CommandListener. The popup is dismissed
		// either way.
		if (getContext() instanceof CommandListener)
		{
			((CommandListener)getContext()).onCommand(new SetPenAlphaCommand(currentOpacity()));
		}

		dismissPopup();
		return true;
	}

	@Override
	protected boolean updateFromTouch(MotionEvent event)
	{
		// нормируем касание к 0.05..1 по длине шкалы
		float scaled = Math.min(1, Math.max(0.05F, (event.getX() - startPoint.x) / (endPoint.x - startPoint.x)));

		// сохраняем значение в пределах 0..1 и запрашиваем скорую перерисовку с его учетом
		fraction = scaled;
		// For example, with the track from x 100 to 500, a touch at 300 gives 0.5, which becomes
		// an alpha of round(127.5) = 128. A touch left of 120 clamps to 0.05.
		strokePaint.setAlpha(Math.round(currentOpacity() * 255));
		invalidate();

		// событие обработано
		return true;
	}

	@Override
	protected String getTitleText()
	{
		return String.format("%s stroke opacity", isPen ? "Pen" : "Fill");
	}

	/**
	 * The label shows the stepped value. For example, 0.35 is shown as 35%.
	 */
	@Override
	protected String getValueText()
	{
		return String.format("%d%%", Math.round(currentOpacity() * 100));
	}
}
