/*
 * Popup panel that lays out three selectable grids side by side (stroke width, opacity and a
 * multi-column color grid) under a header holding labels, a tool icon and a close button.
 * onMeasure sizes the panel from the smaller screen edge and the measure specs, then gives each
 * grid its column and row count and origin; onDraw paints grids, labels and bitmaps at matching
 * positions. Touch events go to all three grids in down, move and up order. A press that starts
 * and ends on the close area hides the popup through the nearest PopupHider. Incoming DrawActions
 * are applied to every grid, and commands from the grids are passed on to the hosting Context.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.draw.ActionListener;
import com.renteren.clarisketch.draw.DrawAction;
import com.renteren.language.AppUtils;

/**
 * View that shows width, opacity and color settings
 * for drawing tool.
 */
public class PenAttrView extends PopupView implements CommandListener, ActionListener {

    /**
     * Pixel sizes converted from dp in initialize; onMeasure and onDraw both derive every position
     * from them, so changing one moves the whole layout.
     */
    private int padding;
    private int textSize;
    private int cellSize;
    protected SelectableGrid widthSlot;
    protected SelectableGrid opacitySlot;
    protected SelectableGrid colorSlot;
    /**
     * True only while a touch that went down inside closeRect has not yet been released; it drives
     * the grey highlight behind the close bitmap.
     */
    private boolean pressed;
    protected Paint fillPaint;
    protected Paint textPaint;
    private int headerHeight;
    /**
     * Right edge of the close button, computed in onMeasure from the color grid's column count.
     */
    private int closeButtonX;
    /**
     * Hit area of the close button, set in onMeasure; it has the same size and position as the
     * drawn close bitmap.
     */
    private Rect closeRect;

    private Bitmap iconBitmap = null;
    private Bitmap closeBitmap = null;

    /**
     * Space left for the grids after margins and the header are subtracted; x sets the color
     * column count and y the row count.
     */
    Point layoutSize = new Point();

    public PenAttrView(Context context) {
        super(context);
        initialize(context, null);
    }

    public PenAttrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Shared by all three constructors. The icons need textSize and padding, so those are set
     * first, and the grids are created only after the pen-or-roller choice is read.
     */
    private void initialize(Context context, AttributeSet attrs) {

        textSize = AppUtils.dpToPx(14.0F);
        padding = AppUtils.dpToPx(8.0F);
        cellSize = AppUtils.dpToPx(48.0F);
        // The header band is one text line tall; onMeasure and the grid origins add it below the
        // top padding.
        headerHeight = textSize;

        closeRect = new Rect();

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MenuCommand);
        // Styleable index 2 (default true) picks the pen icon over the roller icon and is also
        // passed to the stroke width grid.
        boolean isPen = ta.getBoolean(2, true);

        loadIcon(isPen);
        loadCloseButton();

        ta.recycle();

        widthSlot = new StrokeWidthTool(cellSize, this, isPen);
        opacitySlot = new AlphaGrid(cellSize, this);
        colorSlot = new ColorGrid(cellSize, this);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF999999);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(0xFF333333);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);

    }

    public PenAttrView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Draws text shortened to fit maxWidth. Once the text is too wide, the loop keeps dropping two
     * characters and appending a dot, measuring again each time. It stops when the text fits or is
     * two characters long, so very narrow widths can still overflow.
     */
    private void drawEllipsizedText(Canvas canvas, String text, float x, float y, float maxWidth, Paint pen) {
        float textWidth = pen.measureText(text);
        if (textWidth > maxWidth) {
            text = text.substring(0, text.length() - 1) + ".";
        }
        while (textWidth > maxWidth) {
            if (text.length() <= 2) {
                break;
            }
            text = text.substring(0, text.length() - 2) + ".";
            textWidth = pen.measureText(text);
        }
        canvas.drawText(text, x, y, pen);
    }

    /**
     * The popup hides only when the finger lifts inside closeRect and the press also began there;
     * pressed is cleared on every release.
     */
    private void handleRelease(MotionEvent event) {
        if (closeRect.contains((int)event.getX(event.getActionIndex()), (int)event.getY(event.getActionIndex()))) {
            if (pressed) {
                hidePopup();
            }
        }
        if (pressed) {
            invalidate();
        }
        pressed = false;
    }

    /**
     * Only a down event inside closeRect arms the close button; touches elsewhere are left to the
     * grids.
     */
    private void handlePress(MotionEvent event) {
        if (closeRect.contains((int)event.getX(event.getActionIndex()), (int)event.getY(event.getActionIndex()))) {
            pressed = true;
            invalidate();
        }
    }

    /**
     * The PopupHider is searched for under this view's parent group; if none is found, nothing is
     * hidden.
     */
    protected void hidePopup() {
        PopupHider hider = PopupHider.findHider(AppUtils.findParentViewGroup(this));
        if (hider != null) {
            hider.hide();
        }
    }

    /**
     * Grid commands reach the app only when the Context implements CommandListener; otherwise they
     * are dropped.
     */
    @Override
    public void onCommand(Command command) {
        Context context = getContext();
        if (context instanceof CommandListener) {
            CommandListener listener = (CommandListener)context;
            listener.onCommand(command);
        }
    }

    /**
     * Each grid first takes the action's values and then resets, in that order, before a single
     * redraw of the panel.
     */
    @Override
    public void apply(DrawAction action) {
        widthSlot.apply(action);
        opacitySlot.apply(action);
        colorSlot.apply(action);

        widthSlot.reset();
        opacitySlot.reset();
        colorSlot.reset();

        invalidate();
    }

    /**
     * Recycling the old bitmap first keeps repeated calls from holding two icons. The new icon is
     * a square of textSize + padding, which fits the header height.
     */
    protected void loadIcon(boolean isPen) {

        synchronized (this) {
            if (iconBitmap != null) {
                iconBitmap.recycle();
                iconBitmap = null;
            }
        }

        Bitmap originalIcon = BitmapFactory.decodeResource(getResources(), isPen ? R.drawable.pen_black : R.drawable.paint_roller_black);
        iconBitmap = Bitmap.createScaledBitmap(originalIcon, textSize + padding, textSize + padding, true);
        originalIcon.recycle();
    }

    protected void loadCloseButton() {

        synchronized (this) {
            if (closeBitmap != null) {
                closeBitmap.recycle();
                closeBitmap = null;
            }
        }

        Bitmap originalIcon = BitmapFactory.decodeResource(getResources(), R.drawable.cross_black);
        // Side of 2 * textSize + padding, the same size onMeasure gives closeRect, so the
        // highlight exactly covers the bitmap.
        closeBitmap = Bitmap.createScaledBitmap(originalIcon, textSize * 2 + padding, textSize * 2 + padding, true);
        originalIcon.recycle();
    }

    /**
     * Read under the same lock the loaders use while recycling.
     */
    protected Bitmap getButClose() {
        synchronized (this) {
            return closeBitmap;
        }
    }

    protected Bitmap getIcon() {
        synchronized (this) {
            return iconBitmap;
        }
    }

    /**
     * Grid bitmaps are released before the superclass detaches; the grids are kept, so they must
     * rebuild their bitmaps if the view is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        widthSlot.releaseBitmap();
        opacitySlot.releaseBitmap();
        colorSlot.releaseBitmap();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        widthSlot.drawGrid(canvas);
        opacitySlot.drawGrid(canvas);
        colorSlot.drawGrid(canvas);

        // Label baselines sit at padding + 2 * textSize, below the header icon. Width and opacity
        // labels are clipped to one cell plus half a padding; the color label gets the rest of the
        // row and is not clipped.
        drawEllipsizedText(canvas, getResources().getText(R.string.palette_width).toString(), padding, padding + textSize + textSize, cellSize + padding/2, textPaint);
        drawEllipsizedText(canvas, getResources().getText(R.string.palette_opacity).toString(), padding * 2 + cellSize, padding + textSize + textSize, cellSize + padding/2, textPaint);
        canvas.drawText(getResources().getText(R.string.palette_color).toString(), padding * 3 + cellSize * 2, padding + textSize + textSize, textPaint);
        if (getIcon() != null) {
            canvas.drawBitmap(getIcon(), padding, padding/2, textPaint);
        }

        // The pressed highlight is drawn before the bitmap so the cross stays visible on top of
        // it.
        if (pressed) {
            canvas.drawRect(closeRect, fillPaint);
        }
        if (getButClose() != null) {
            // The x value equals closeRect.left, which keeps the bitmap and its hit area aligned.
            canvas.drawBitmap(getButClose(), closeButtonX - (textSize + textSize + padding), padding/2, textPaint);
        }
    }

    /**
     * Example at density 1 (textSize 14, padding 8, cell 48), a 480 px smaller screen edge, no
     * limiting spec and no view padding: layoutSize is (464, 428), giving 7 color columns and 8
     * rows. The measured size is 464 by 436, and closeRect is (420, 4, 456, 40).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();

        DisplayMetrics metrics = AppUtils.getDisplayMetrics();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Starts from the smaller screen edge so the panel is square-bounded whatever the
        // orientation, then shrinks to any EXACTLY or AT_MOST limit.
        int maxEdge = Math.min(metrics.widthPixels, metrics.heightPixels);

        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            maxEdge = Math.min(maxEdge, widthSize);
        }
        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            maxEdge = Math.min(maxEdge, heightSize);
        }

        layoutSize.set(maxEdge - padding * 2 - width, maxEdge - padding * 3 - textSize - height - headerHeight);

        // Integer division happens before Math.floor; the two fixed columns (width and opacity,
        // each with a padding) are removed first.
        int columnsCount = (int)Math.floor((layoutSize.x - (cellSize + padding) * 2) / cellSize);
        // Row count is capped at 11 whatever the available height.
        int rowsCount = (int)Math.min(11, Math.floor(layoutSize.y / cellSize));

        // the measured size does not include the view's own padding
        width = padding * 4 + cellSize * 2 + cellSize * columnsCount;
        height = padding * 3 + cellSize * rowsCount + textSize + headerHeight;

        // All grids start at the same y, below the header and label line; x offsets place them one
        // cell plus a padding apart.
        widthSlot.layout(1, rowsCount, padding, padding * 2 + textSize + headerHeight);
        opacitySlot.layout(1, rowsCount, padding * 2 + cellSize, padding * 2 + textSize + headerHeight);
        colorSlot.layout(columnsCount, rowsCount, padding * 3 + cellSize * 2, padding * 2 + textSize + headerHeight);

        // Equals padding * 3 plus the width of all columns, so the close button is right-aligned
        // with the color grid's right edge.
        closeButtonX = padding * 3 + (columnsCount + 2) * cellSize;
        closeRect.set(closeButtonX - (textSize + textSize + padding), padding/2, closeButtonX - (textSize + textSize + padding) + (textSize * 2 + padding), padding/2 + (textSize * 2 + padding));

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only a plain ACTION_DOWN matches here because getAction is not masked; move and up use
        // the masked action.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            widthSlot.handleTouch(event);
            opacitySlot.handleTouch(event);
            colorSlot.handleTouch(event);

            handlePress(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            widthSlot.handlePointers(event);
            opacitySlot.handlePointers(event);
            colorSlot.handlePointers(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            widthSlot.onMotion(event);
            opacitySlot.onMotion(event);
            colorSlot.onMotion(event);

            handleRelease(event);
        }

        // Every event is consumed so later move and up events keep arriving at this view.
        return true;
    }

    /**
     * The same palette id labels all three grids.
     */
    public void setPaletteId(String id) {
        widthSlot.setLabel(id);
        opacitySlot.setLabel(id);
        colorSlot.setLabel(id);
    }

}
