/*
 * Draws a vertical level bar with a "0" marker line, a pair of stacked icons, and a horizontal
 * line whose length grows with elapsed time, all driven by StyleSettings events from the event
 * bus. onMeasure sets the bar and icon geometry that onDraw reads, so drawing depends on a measure
 * pass having run first. Each event raises the level, may trigger a flash on the active icon,
 * updates progress and requests a redraw; a grouped event resets level and progress instead.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.StyleSettings;
import com.renteren.language.AppUtils;
import com.renteren.language.DimenParser;
import com.renteren.language.ThemeColors;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdjustingNoise extends View {

    private RectF viewBounds = new RectF();
    private String elapsedText = "";
    private PointF iconSize;
    private int iconGap;
    private Paint linePaint;
    private Paint labelPaint;
    private BitmapDrawable micIdleIcon, micActiveIcon;
    /**
     * Alpha of the active icon, from 0 to 1; a loud event sets it to 1 and every draw halves it,
     * so it fades over successive frames.
     */
    private float flashLevel = 0;
    /**
     * Filled fraction of the bar, from 0 to 1; events only raise it, so it holds the peak until a
     * grouped event or a re-attach resets it.
     */
    private float level = 0;
    private RectF barRect = new RectF();
    private Rect iconRect = new Rect();
    private float labelSize, smallLabelSize;
    /**
     * Fraction of the content width covered by the bottom line, capped at 1.
     */
    private float progress = 1;
    private RectF scratchRect = new RectF();

    public AdjustingNoise(Context context) {
        super(context);
        iconSize = new PointF();
        initPaints();
    }

    public AdjustingNoise(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconSize = new PointF();
        initPaints();
    }

    public AdjustingNoise(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        iconSize = new PointF();
        initPaints();
    }

    private void initPaints() {
        labelSize = DimenParser.parse("20dp");
        smallLabelSize = DimenParser.parse("14dp");

        labelPaint = new Paint();
        labelPaint.setColor(ThemeColors.labelColor);
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(labelSize);

        float lineWidth = AppUtils.dpToPx(5);
        linePaint = new Paint();
        linePaint.setColor(ThemeColors.lineColor);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onAttachedToWindow() {
        // Icons are decoded here and recycled on detach, so onDraw must only run while the view is
        // attached.
        de.greenrobot.event.EventBus.getDefault().register(this);
        micIdleIcon = new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), R.drawable.mic_gray_big));
        micActiveIcon = new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), R.drawable.mic_red_big));

        level = 0;

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (micIdleIcon != null) {
            micIdleIcon.getBitmap().recycle();
            micIdleIcon = null;
        }
        if (micActiveIcon != null) {
            micActiveIcon.getBitmap().recycle();
            micActiveIcon = null;
        }
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int top = getPaddingTop();

        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextSize(smallLabelSize);
        // Filled part of the bar, from the bottom up to level times the bar height.
        scratchRect.set(barRect.left, barRect.bottom - barRect.height() * level, barRect.right, barRect.bottom);
        canvas.drawRect(scratchRect, labelPaint);

        labelPaint.setColor(ThemeColors.labelColor);
        // A one-pixel marker runs from the left padding to the bar's right edge at the top of the
        // fill, and "0" is drawn just above it.
        scratchRect.set(getPaddingLeft(), barRect.bottom - barRect.height() * level - 1, barRect.right, barRect.bottom - barRect.height() * level);
        canvas.drawRect(scratchRect, labelPaint);
        canvas.drawText("0", getPaddingLeft(), barRect.bottom - barRect.height() * level - 2, labelPaint);
        // The unfilled part above the marker is painted in the label colour.
        scratchRect.set(barRect.left, barRect.top, barRect.right, barRect.bottom - barRect.height() * level);
        canvas.drawRect(scratchRect, labelPaint);

        // The icon box sits to the right of the bar, one gap away. Its bottom is the top padding
        // plus the icon height, so it lines up with the bar only because onMeasure puts the bar
        // top at the top padding.
        iconRect.set((int) barRect.right + iconGap, (int)(barRect.top),
                        Math.round(barRect.right + iconGap + iconSize.x),
                        Math.round(top + iconSize.y));
        micIdleIcon.setBounds(iconRect);
        micIdleIcon.draw(canvas);
        // The active icon is drawn over the idle one with alpha from flashLevel; for example 1
        // gives 255, and after two draws 0.25 gives 63.
        micActiveIcon.setBounds(iconRect);
        micActiveIcon.setAlpha((int) (255 * flashLevel));
        micActiveIcon.draw(canvas);
        // Because of this halving, the flash decays only as the view redraws.
        flashLevel /= 2;

        // Half the line length: with 300 px of content and progress 0.5, the line spans 150 px
        // centred on the view.
        float lineHalfWidth = (viewBounds.width() - getPaddingLeft() - getPaddingRight()) * progress / 2;
        canvas.drawLine(viewBounds.centerX() - lineHalfWidth, barRect.bottom + labelSize, viewBounds.centerX() + lineHalfWidth, barRect.bottom + labelSize, linePaint);
    }

    public void onEventMainThread(StyleSettings settings) {
        // Grouped events reset the display and ignore scale and depth.
        if (settings.getGrouped()) {
            this.level = 0;
            progress = 1;
            invalidate();
            return;
        }

        final int amplitude = (int)settings.getScale();

        // Scale is divided by 32767 and capped at 1, so 16383 gives about 0.5; the max keeps the
        // higher of the old and new level.
        this.level = Math.max(this.level, Math.min(1, amplitude / 32767f));
        // Values above 350 make the active icon flash at full alpha.
        if (amplitude > 350)
            flashLevel = 1;
        elapsedText = new SimpleDateFormat("m:ss", Locale.US).format(new Date(settings.getDepth()));
        // Depth is read as milliseconds: 2500 gives progress 0.5, and 5000 or more gives 1.
        progress = Math.min(1, settings.getDepth() / 5000f);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        iconSize.set(AppUtils.dpToPx(32), AppUtils.dpToPx(48));

        labelPaint.setTextSize(smallLabelSize);
        // The label column fits the width of "0" at the small text size plus 5 dp.
        int labelWidth = (int)labelPaint.measureText("0") + AppUtils.dpToPx(5);
        iconGap = AppUtils.dpToPx(5);

        // The bar is 10 dp wide and 48 dp tall, placed after the label column inside the padding.
        barRect.set(getPaddingLeft() + labelWidth, getPaddingTop(), getPaddingLeft() + labelWidth + AppUtils.dpToPx(10), getPaddingTop() + AppUtils.dpToPx(48));

        int desiredWidth = (int)(Math.floor(getPaddingLeft() + labelWidth + barRect.width() +  iconGap + iconSize.x + getPaddingRight()) + 1);
        int desiredHeight = (int)(Math.floor(getPaddingTop() + barRect.height() + labelSize + getPaddingBottom()) + 1);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY keeps the given size, AT_MOST takes the smaller of the desired and allowed
        // sizes, and any other mode uses the desired size.
        if (widthMode == MeasureSpec.EXACTLY) {
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredWidth, width);
        } else {
            width = desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, height);
        } else {
            height = desiredHeight;
        }

        // Stored so onDraw can centre the bottom line on the measured width.
        viewBounds.set(0, 0, width, height);
        setMeasuredDimension(width, height);
    }
}
