/*
 * Offers a grid of pen colors. Each row is one ColorRamp, and each column asks that ramp for a
 * color. At layout, the ramps kept are those whose position is at most the row count, in palette
 * list order. Cells are drawn as solid swatches. Selection compares only RGB, so picking a color
 * keeps the pen's current alpha. Like the alpha grid, a pick is applied as a PenAction, stored
 * under the label and sent as a SetPenColorCommand.
 */
package com.renteren.clarisketch.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.SetPenColorCommand;
import com.renteren.clarisketch.draw.ActionListener;
import com.renteren.clarisketch.draw.PenAction;
import com.renteren.language.EventBusHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * a {@link SelectableGrid} for picking the pen color
 */
public class ColorGrid extends SelectableGrid
{
	/**
	 * The list order sets the row order. The third argument is the threshold compared with the row
	 * count in layout.
	 */
	private static List<ColorRamp> palette = createPalette();
	private List<ColorRamp> colors;

	public ColorGrid(int size, CommandListener commandSink)
	{
		super(size, commandSink);
	}

	private static List<ColorRamp> createPalette()
	{
		List<ColorRamp> palette = new ArrayList<>();
		palette.add(new ColorRamp(0xffffffff, 0xff000000, 1));
		palette.add(new ColorRamp(0xffffdfbf, 0xff663300, 7));
		palette.add(new ColorRamp(0xffe2f4fb, 0xff0099cc, 2));
		palette.add(new ColorRamp(0xffdfefff, 0xff0066cc, 8));
		palette.add(new ColorRamp(0xfff5eafa, 0xff9933cc, 6));
		palette.add(new ColorRamp(0xfff0f8db, 0xff669900, 4));
		palette.add(new ColorRamp(0xffc6f3de, 0xff1a764d, 9));
		palette.add(new ColorRamp(0xfffff6df, 0xffff8800, 5));
		palette.add(new ColorRamp(0xffffe4e4, 0xffcc0000, 3));
		palette.add(new ColorRamp(0xfffcdee8, 0xff83334c, 10));
		palette.add(new ColorRamp(0xffffffcc, 0xffffff00, 11));
		return palette;
	}

	/**
	 * Picks the ramp by row and the color by column. With 5 columns, index 12 maps to row 2 and
	 * column 2.
	 */
	private int colorForIndex(int index)
	{
		// For non-negative indexes, this floor equals integer division.
		int y = (int) Math.floor((float) index / columns);
		ColorRamp ramp = colors.get(y);
		int x = index % columns;
		return ramp.colorAt(columns, x);
	}

	/**
	 * Left empty, so the base reset neither clears the selected index nor forces a redraw here.
	 */
	@Override
	public void reset()
	{
	}

	@Override
	protected void prepareCellPaint(int index)
	{
		// setColor also overwrites alpha with the color's own opaque alpha, so the pen alpha is
		// saved and restored.
		int alpha = framePaint.getAlpha();
		framePaint.setColor(colorForIndex(index));
		framePaint.setAlpha(alpha);
	}

	@Override
	public void layout(int cols, int rows, int originX, int originY)
	{
		super.layout(cols, rows, originX, originY);
		colors = new ArrayList<>();
		for (int i = 0; i < palette.size(); i++)
		{
			// With 3 rows, the ramps with positions 1, 2 and 3 are kept. In list order they are
			// white-to-black, light blue and red.
			if (palette.get(i).position <= rows)
				colors.add(palette.get(i));
		}
	}

	/**
	 * Replaces the base cell drawing. It shows a flat swatch with no stroke sample or label, and
	 * returns whether the cell matches the pen.
	 */
	@Override
	protected boolean drawCell(Canvas canvas, RectF cellRect, int index)
	{
		//clear the background of this cell
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(cellRect, fillPaint);

		//fill the inner area with this cell's color
		innerRect.set(cellRect);
		// The inset leaves a white margin inside the gray cell frame.
		innerRect.inset(insetPx, insetPx);
		fillPaint.setColor(colorForIndex(index));
		canvas.drawRect(innerRect, fillPaint);

		//draw the frame around each cell
		fillPaint.setColor(0xffdddddd);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(1);
		canvas.drawRect(cellRect, fillPaint);
		return isCellSelected(index);
	}

	@Override
	protected boolean isCellSelected(int index)
	{
		int cellColor = colorForIndex(index);
		int currentColor = currentPen.paint.getColor();
		// Alpha is ignored, so a translucent pen still highlights the swatch with the same RGB.
		return Color.red(cellColor) == Color.red(currentColor)
				&& Color.green(cellColor) == Color.green(currentColor)
				&& Color.blue(cellColor) == Color.blue(currentColor);
	}

	@Override
	protected void selectCell(int index)
	{
		int color = colorForIndex(index);
		Paint paint = new Paint(currentPen.paint);
		// The pen alpha is read first because setColor replaces it with the swatch's alpha.
		int alpha = paint.getAlpha();
		paint.setColor(color);
		paint.setAlpha(alpha);
		((ActionListener) sink).apply(new PenAction(paint, currentPen.getLayer(), label));
		if (label != null)
			EventBusHolder.getInstance().storeColor(label, color);
		sink.onCommand(new SetPenColorCommand(color));
	}
}
