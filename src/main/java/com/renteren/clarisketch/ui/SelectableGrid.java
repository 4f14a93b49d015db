package com.renteren.clarisketch.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.draw.ActionListener;
import com.renteren.clarisketch.draw.DrawAction;
import com.renteren.clarisketch.draw.DrawingController;
import com.renteren.clarisketch.draw.Layer;
import com.renteren.clarisketch.draw.PenAction;
import com.renteren.clarisketch.draw.TransformAction;
import com.renteren.language.AppUtils;

/**
 * common functionality of the selectable pen option grids
 */
public class SelectableGrid implements ActionListener
{
	protected CommandListener sink;
	protected int columns; //number of items per row, @see layout
	protected int rows;
	protected int cellSize;
	protected Paint fillPaint;
	protected Paint textPaint;
	protected String label;
	protected PenAction currentPen;
	protected int textSize;
	protected Paint framePaint;
	protected int insetPx;
	protected int strokeWidthPx;
	protected float scale;
	protected Bitmap cacheBitmap;
	protected Point origin = new Point(); //top left position of the grid
	protected Rect bounds = new Rect(); //calculated bounds of this grid
	protected boolean striped = false;
	private Point offset = new Point();
	private RectF cellRect = new RectF();
	private RectF highlightRect = new RectF();
	boolean pending = false;
	protected Path linePath = new Path();
	protected float halfStroke;
	protected Path clipPath = new Path();
	protected float cornerRadius = 0;
	protected RectF innerRect = new RectF();
	protected boolean needsRedraw = true;
	/**
	 * Last cell hit by a pointer, or -1 for none. It keeps a pointer dragging inside one cell from
	 * selecting it again.
	 */
	private int selectedIndex = -1;

	public SelectableGrid(int size, CommandListener commandSink)
	{
		sink = commandSink;
		cellSize = size;
		textSize = AppUtils.dpToPx(12);
		insetPx = AppUtils.dpToPx(4);
		strokeWidthPx = AppUtils.dpToPx(3);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(0xff333333);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setStrokeWidth(AppUtils.dpToPx(2));

		framePaint = DrawingController.createDefaultPaint();

		// The label is still null here, because setLabel can only be called after construction.
		currentPen = new PenAction(DrawingController.createDefaultPaint(), Layer.Foreground, label);
	}

	/**
	 * moves the highlight rect onto the first selected cell
	 *
	 * @return whether a selected cell was found
	 */
	private boolean updateHighlightRect()
	{
		// Numbers cells row by row, the same way drawGrid and hitTestPointer do, so indexes agree.
		int i = 0;
		for (int y = 0; y < rows; y++)
		{
			for (int x = 0; x < columns; x++)
			{
				if (isCellSelected(i++))
				{
					// Screen coordinates, because offset is added, unlike the cell rects in the
					// cached bitmap.
					highlightRect.set(offset.x + x * cellSize, offset.y + y * cellSize, offset.x + x * cellSize + cellSize, offset.y + y * cellSize + cellSize);
					return true;
				}
			}
		}
		return false;
	}

	private void ensureBitmap()
	{
		// Layout must give at least one column and one row, since Bitmap.createBitmap rejects a
		// zero width or height.
		if (cacheBitmap == null || cacheBitmap.getWidth() != bounds.width() || cacheBitmap.getHeight() != bounds.height())
		{
			if (cacheBitmap != null)
				cacheBitmap.recycle();
			cacheBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
			// A new bitmap starts empty, so all cells must be painted again.
			needsRedraw = true;
		}
	}

	public void reset()
	{
		needsRedraw = true;
		selectedIndex = -1;
	}

	protected void prepareCellPaint(int index)
	{

	}

	/**
	 * update the origin, column count and row count
	 *
	 * @param cols     number of columns
	 * @param rows     number of rows
	 * @param originX  x location of the origin
	 * @param originY  y location of the origin
	 */
	public void layout(int cols, int rows, int originX, int originY)
	{
		// If the size stays the same, the cached bitmap is reused without a redraw unless reset()
		// was called.
		origin.set(originX, originY);
		this.columns = cols;
		this.rows = rows;
		bounds.set(
				originX,
				originY,
				originX + cols * cellSize,
				originY + rows * cellSize
		);
	}

	/**
	 * draws the grid, repainting the cached cells when needed
	 *
	 * @param canvas the canvas to draw on
	 */
	public void drawGrid(Canvas canvas)
	{
		// Hit testing reads offset, so touches line up with a new origin only after the next draw.
		offset.set(origin.x, origin.y);
		ensureBitmap();
		if (needsRedraw)
		{
			Canvas cacheCanvas = new Canvas(cacheBitmap);
			int i = 0;
			for (int y = 0; y < rows; y++)
			{
				for (int x = 0; x < columns; x++)
				{
					// Cells are drawn in bitmap coordinates, and the whole bitmap is placed at
					// offset below.
					cellRect.set(cellSize * x, cellSize * y, cellSize * x + cellSize, cellSize * y + cellSize);
					drawCell(cacheCanvas, cellRect, i);
					i++;
				}
			}
			// The cache stays until reset() or a size change. apply() does not clear it.
			needsRedraw = false;
		}
		canvas.drawBitmap(cacheBitmap, offset.x, offset.y, fillPaint);
		//draw a gray highlight rectangle around the current selected item
		if (updateHighlightRect())
		{
			fillPaint.setColor(0xff888888);
			fillPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setStrokeWidth(strokeWidthPx);
			canvas.drawRoundRect(highlightRect, 5, 5, fillPaint);
		}
	}


	/**
	 * apply changes coming from elsewhere in the app
	 *
	 * @param action is either a pen or a transform action
	 */
	@Override
	public void apply(DrawAction action)
	{
		if (action instanceof PenAction)
			currentPen = (PenAction) action;
		else if (action instanceof TransformAction)
			scale = ((TransformAction) action).getScale();
		// Runs after any action, so cell previews copy the pen's latest stroke width and color.
		framePaint = new Paint(currentPen.paint);
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * draw this cell with the given bounds
	 *
	 * @param canvas  to draw on
	 * @param frame   describes the cells bounds
	 * @param cellNum  position in the grid
	 * @return is this item selected as held in currentPen
	 */
	protected boolean drawCell(Canvas canvas, RectF frame, int cellNum)
	{
		//clear the background of this cell
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(frame, fillPaint);

		innerRect.set(frame);
		innerRect.inset(insetPx, insetPx);

		// The clip is undone by restore, so the label and frame below are not clipped.
		canvas.save();
		{
			clipPath.reset();
			if (cornerRadius > 0)
				clipPath.addRoundRect(innerRect, cornerRadius, cornerRadius, Path.Direction.CCW);
			else
				clipPath.addRect(innerRect, Path.Direction.CCW);
			canvas.clipPath(clipPath);

			// Subclasses adjust framePaint here, before it is used for the stripes and the stroke.
			prepareCellPaint(cellNum);
			if (striped)
				canvas.drawRect(innerRect, StripedDrawable.stripePaint);

			// Pulls the ends in by half the stroke width so the butt-capped stroke fits inside the
			// clip.
			halfStroke = framePaint.getStrokeWidth() / 2.0f;
			framePaint.setStrokeCap(Paint.Cap.BUTT);
			linePath.reset();
			linePath.moveTo(innerRect.left + halfStroke, innerRect.top);
			linePath.cubicTo(
					innerRect.left + halfStroke, innerRect.top + innerRect.height() * 0.7f,
					innerRect.right - halfStroke, innerRect.top + innerRect.height() * 0.3f,
					innerRect.right - halfStroke, innerRect.bottom
			);
			canvas.drawPath(linePath, framePaint);
		}
		canvas.restore();

		String text = cellLabel(cellNum);
		if (text != null)
		{
			// A translucent white outline under the dark text keeps the label readable over dark
			// cells.
			textPaint.setColor(0x88ffffff);
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawText(text, innerRect.left, innerRect.bottom, textPaint);
			textPaint.setColor(0xff333333);
			textPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(text, innerRect.left, innerRect.bottom, textPaint);
		}

		//draw the frame around each cell
		fillPaint.setColor(0xffdddddd);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(1);
		canvas.drawRect(frame, fillPaint);

		return isCellSelected(cellNum);
	}

	/**
	 * hit test all active pointers against all cell rectangles if the action pointer is inside the grid
	 *
	 * @param event is provided by the parent's onTouch
	 * @return whether any pointer hit a cell
	 */
	public boolean handleTouch(MotionEvent event)
	{
		// Only the pointer that caused this event is checked against the grid. After that, all
		// pointers are hit tested.
		if (!this.bounds.contains((int) event.getX(event.getActionIndex()), (int) event.getY(event.getActionIndex())))
			return false;
		return handlePointers(event);
	}

	public boolean hitTestPointer(MotionEvent event, int pointerIndex)
	{
		int j = 0;
		for (int y = 0; y < rows; y++)
		{
			for (int x = 0; x < columns; x++)
			{
				cellRect.set(offset.x + cellSize * x, offset.y + cellSize * y, offset.x + cellSize * x + cellSize, offset.y + cellSize * y + cellSize);
				if (cellRect.contains(event.getX(pointerIndex), event.getY(pointerIndex)))
				{
					// selectCell fires only when the hit cell changes.
					if (selectedIndex != j)
					{
						selectedIndex = j;
						selectCell(j);
					}
					return true;
				}
				j++;
			}
		}
		return false;
	}

	public void releaseBitmap()
	{
		if (cacheBitmap != null)
		{
			cacheBitmap.recycle();
			// drawGrid creates a new bitmap on its next call.
			cacheBitmap = null;
		}
	}

	protected boolean isCellSelected(int index)
	{
		return false;
	}

	/**
	 * hit test all pointers without checking the grid bounds first
	 */
	public boolean onMotion(MotionEvent event)
	{
		return handlePointers(event);
	}

	protected void selectCell(int index)
	{

	}

	public boolean handlePointers(MotionEvent event)
	{
		boolean result = false;
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			// Short-circuits, so pointers after the first hit are never tested.
			result = result || hitTestPointer(event, i);
		}
		return result;
	}

	protected String cellLabel(int index)
	{
		return null;
	}
}
