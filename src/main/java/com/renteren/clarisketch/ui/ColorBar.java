/*
 * Popup control, built on StrokeWidthBar, for choosing stroke colour and opacity. It shows a
 * title, a preview of two curves drawn with the current stroke paint over a checkerboard, and a
 * grid of colour swatches below. Touch updates the inherited fraction between startPoint and
 * endPoint, apply copies a pen action's paint into the preview, and commitValue only dismisses the
 * popup. The swatch grid is laid out once, on the first draw, in the area below the track.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renteren.clarisketch.draw.DrawAction;
import com.renteren.clarisketch.draw.PenAction;
import com.renteren.language.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ColorBar extends StrokeWidthBar {

    private List<ColorSwatch> swatches = new ArrayList<>();
    /**
     * Base colours, one per swatch row; the row count never exceeds this array's length.
     */
    private int[] swatchHues = new int[] { 0xFF000000, 0xFF83334C, 0xFF41236D, 0xFF1C4587, 0xFF1A764D, 0xFF076239, 0xFFAA8831, 0xFFA46A21, 0xFF822111 };
    private Paint swatchPaint, shaderPaint;
    /**
     * Region below the preview track that holds the swatch grid, recomputed on every draw.
     */
    protected RectF swatchArea = new RectF();
    /**
     * White and light-grey tile repeated behind the preview, so a translucent stroke shows the
     * pattern through it.
     */
    private Bitmap checkerTile;

    public ColorBar(Context context) {
        super(context);
        initPaints();
    }

    public ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ColorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void layoutSwatches(RectF area) {
        int swatchSize = AppUtils.dpToPx(32);
        int gap = AppUtils.dpToPx(4);
        // Counts the columns that fit with a gap before each one: a width of 292 dp gives (292 −
        // 4) / 36 = 8 columns.
        int columns = (int)Math.floor((area.width() - gap) / (swatchSize + gap));
        int rows = (int)Math.min(swatchHues.length, Math.floor((area.height() - gap) / (swatchSize + gap)));
        // Per-column brightness step, so the first column keeps the base colour and the last is
        // scaled by 2; with 8 columns the step is 1/7.
        float rowStep = 1f / (columns - 1);
        int left = (int)area.left;
        int top = (int)area.top;
        PointF pos = new PointF();
        pos.set(left, top);

        for(int i = 0; i < rows; ++i) {
            for(int c = 0; c < columns; ++c) {
                swatches.add(new ColorSwatch(new RectF(pos.x, pos.y, pos.x + swatchSize, pos.y + swatchSize),
                                AppUtils.scaleColorBrightness(swatchHues[i], 1f + c * rowStep)));
                // Steps right by one swatch plus a gap; the next row restarts at the area's left
                // edge.
                pos.set(pos.x + swatchSize + gap, pos.y);
            }
            pos.set(left, pos.y + swatchSize + gap);
        }
    }

    private void initPaints() {
        checkerTile = Bitmap.createBitmap(AppUtils.dpToPx(20), AppUtils.dpToPx(20), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(checkerTile);
        canvas.drawColor(Color.WHITE);
        Paint squarePaint = new Paint();
        squarePaint.setAntiAlias(true);
        squarePaint.setStyle(Paint.Style.FILL);
        squarePaint.setColor(0xFFEEEEEE);
        // Of the four quarters of the tile, top-left and bottom-right become light grey and the
        // other two stay white, so repeating the tile forms a checkerboard.
        canvas.drawRect(0, 0, checkerTile.getWidth() / 2, checkerTile.getWidth() / 2, squarePaint);
        canvas.drawRect(checkerTile.getWidth() / 2, checkerTile.getWidth() / 2,
            checkerTile.getWidth(), checkerTile.getWidth(), squarePaint);

        shaderPaint = new Paint();
        shaderPaint.setAntiAlias(true);
        // REPEAT in both directions tiles the checkerboard over whatever shape is drawn with this
        // paint.
        BitmapShader shader =  new BitmapShader(checkerTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        shaderPaint.setShader(shader);

        swatchPaint = new Paint();
        swatchPaint.setStyle(Paint.Style.FILL);
        swatchPaint.setAntiAlias(true);
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        canvas.drawRoundRect(trackRect, 5, 5, shaderPaint);
    }

    @Override
    public void apply(DrawAction action) {
        if (action instanceof PenAction) {
            PenAction pen = (PenAction)action;
            // Only PenAction is handled, and its paint is copied, so later changes to strokePaint
            // leave the action's own paint untouched.
            strokePaint = new Paint(pen.paint);
            loadIcon(isPen);
            invalidate();
        }
    }

    @Override
    protected boolean commitValue() {
        // Nothing is written back here; the popup closes and the method returns true.
        dismissPopup();
        return true;
    }

    @Override
    protected boolean updateFromTouch(MotionEvent e) {
        // Touch x is mapped to a fraction of the start-to-end span and clamped to [0.05, 1]: with
        // start 100, end 300 and x 150 the fraction is 0.25, and x at 100 or less gives 0.05.
        fraction = Math.min(1, Math.max(0.05f, (e.getX() - startPoint.x) / (endPoint.x - startPoint.x)));
        invalidate();
        return true;
    }

    @Override
    protected String getTitleText() {
        return String.format("%s stroke opacity", isPen ? "Pen" : "Fill");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds and track are recomputed from the canvas size on each draw; the track runs from
        // below the title down to 40 dp from the top of the bounds.
        bounds.set(padding, padding, canvas.getWidth() - padding, canvas.getHeight() - padding);
        trackRect.set(bounds.left, bounds.top + textSize + padding, bounds.right, bounds.top + AppUtils.dpToPx(40));

        swatchArea.set(bounds.left, trackRect.bottom + padding, bounds.right, bounds.bottom);

        // Only the first draw lays out the swatches, so a later size change keeps the first grid.
        if (swatches.size() == 0)
            layoutSwatches(swatchArea);

        // background and icon
        drawBackground(canvas);
        if (getIcon() != null) {
            canvas.drawBitmap(getIcon(), bounds.left, bounds.top, trackPaint);
        }

        // text
        textPaint.setShadowLayer(0, 0, 0, Color.WHITE);
        String titleText = getTitleText();
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(titleText, bounds.left + textSize + padding, bounds.top + textSize, textPaint);

        // swatches
        for(ColorSwatch swatch : swatches)
            swatch.draw(canvas);

        // stroke preview
        clipPath.reset();
        clipPath.addRoundRect(trackRect, 5, 5, Path.Direction.CCW);
        // The clip is set after the title and swatches are drawn, so only the curves are confined
        // to the rounded track.
        canvas.clipPath(clipPath);

        // The curves start and end twice the padding inside the track edges.
        inset = padding * 2;
        curvePath.reset();
        curvePath.moveTo(trackRect.left + inset, trackRect.top + inset);
        curvePath.cubicTo(trackRect.left + inset, trackRect.bottom - inset,
                          trackRect.left + trackRect.width() * 0.7f, trackRect.top + inset,
                          trackRect.left + trackRect.width() * 0.7f, trackRect.bottom - inset);
        canvas.drawPath(curvePath, strokePaint);
        curvePath.reset();
        curvePath.moveTo(trackRect.left + trackRect.width() / 2f, trackRect.bottom - inset);
        curvePath.cubicTo(trackRect.left + trackRect.width() / 2f, trackRect.top + inset,
                          trackRect.left + trackRect.width() * 0.7f, trackRect.top + inset,
                          trackRect.right - inset, trackRect.top + trackRect.height() / 2f);
        canvas.drawPath(curvePath, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is a 300 dp square, used when the parent leaves the size open and
        // capped under AT_MOST.
        int desiredWidth = AppUtils.dpToPx(300);
        int desiredHeight = AppUtils.dpToPx(300);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
        } else if (widthMode == MeasureSpec.AT_MOST) {
            widthSize = Math.min(desiredWidth, widthSize);
        } else {
            widthSize = desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
        } else if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = Math.min(desiredHeight, heightSize);
        } else {
            heightSize = desiredHeight;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    private class ColorSwatch {

        private RectF bounds;
        private int color;

        public ColorSwatch(RectF bounds, int color) {
            this.bounds = bounds;
            this.color = color;
        }

        public void draw(Canvas canvas) {
            // All swatches share the outer swatchPaint, so its colour is set before each fill.
            swatchPaint.setColor(color);
            canvas.drawRect(bounds, swatchPaint);
        }
    }
}
