/*
 * Offers a grid of opacity choices for the pen. Each cell's alpha comes from the table row picked
 * by the row count set in layout. Each cell shows the current pen stroke at that alpha over a
 * checkerboard. Touching a cell copies the pen paint with the new alpha and hands it back as a
 * PenAction. It then stores the value under the label and sends a SetPenAlphaCommand.
 */
package com.renteren.clarisketch.ui;

import android.graphics.Paint;

import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.SetPenAlphaCommand;
import com.renteren.clarisketch.draw.ActionListener;
import com.renteren.clarisketch.draw.PenAction;
import com.renteren.language.EventBusHolder;

/**
 * a {@link SelectableGrid} for picking the alpha value
 */
public class AlphaGrid extends SelectableGrid
{
    /**
     * Built once and shared by every instance; the table holds rows for grids of 1 to 11 rows.
     */
    private static FloatTable alphaTable = createAlphaTable();
    /**
     * Until layout runs, this reads the last row, which has 11 values.
     */
    private int steps = 10;

    public AlphaGrid(int size, CommandListener commandSink)
    {
        super(size, commandSink);

        // Makes the base drawCell paint the checkerboard behind each sample, so translucency is
        // visible.
        striped = true;
    }

    /**
     * @return alpha variations per grid size, row n holds the n + 1 values used for a grid with n + 1 rows
     */
    private static FloatTable createAlphaTable()
    {
        FloatTable table = new FloatTable();
        table.addRow(new Float[]{1.00f});
        table.addRow(new Float[]{0.10f, 1.00f});
        table.addRow(new Float[]{0.10f, 0.50f, 1.00f});
        table.addRow(new Float[]{0.10f, 0.30f, 0.60f, 1.00f});
        table.addRow(new Float[]{0.10f, 0.25f, 0.50f, 0.75f, 1.00f});
        table.addRow(new Float[]{0.05f, 0.10f, 0.25f, 0.50f, 0.75f, 1.00f});
        table.addRow(new Float[]{0.05f, 0.10f, 0.30f, 0.50f, 0.75f, 0.85f, 1.00f});
        table.addRow(new Float[]{0.05f, 0.10f, 0.25f, 0.40f, 0.50f, 0.65f, 0.80f, 1.00f});
        table.addRow(new Float[]{0.05f, 0.10f, 0.25f, 0.40f, 0.50f, 0.60f, 0.75f, 0.90f, 1.00f});
        table.addRow(new Float[]{0.05f, 0.10f, 0.20f, 0.30f, 0.40f, 0.50f, 0.60f, 0.75f, 0.90f, 1.00f});
        table.addRow(new Float[]{0.05f, 0.10f, 0.20f, 0.30f, 0.40f, 0.50f, 0.60f, 0.70f, 0.80f, 0.90f, 1.00f});
        return table;
    }

    @Override
    protected void prepareCellPaint(int index)
    {

        // Runs before the base class strokes the sample, changing only alpha and keeping the pen
        // color. For example, 0.50 gives (int) 127.5 = 127.
        framePaint.setAlpha((int) (alphaTable.getValue(steps, index) * 255));
    }

    @Override
    public void layout(int cols, int rows, int originX, int originY)
    {
        super.layout(cols, rows, originX, originY);
        // A grid with 5 rows reads row 4, whose values are 0.10, 0.25, 0.50, 0.75 and 1.00.
        this.steps = rows - 1;
    }

    @Override
    protected boolean isCellSelected(int index)
    {
        // Uses the same truncating conversion as selectCell, so an alpha set here compares exactly
        // equal.
        return currentPen.paint.getAlpha() == (int) (alphaTable.getValue(steps, index) * 255);
    }

    @Override
    protected void selectCell(int index)
    {
        // Works on a copy so the paint held by currentPen is not changed in place.
        Paint paint = new Paint(currentPen.paint);
        paint.setAlpha((int) (alphaTable.getValue(steps, index) * 255));
        ((ActionListener) sink).apply(new PenAction(paint, currentPen.getLayer(), label));
        if (label != null)
            EventBusHolder.getInstance().storeAlpha(label, alphaTable.getValue(steps, index));
        sink.onCommand(new SetPenAlphaCommand(alphaTable.getValue(steps, index)));
    }

    @Override
    protected String cellLabel(int index)
    {
        // Rounds to a whole percent, so 0.05 shows as "5%".
        return String.format("%d%%", Math.round(alphaTable.getValue(steps, index) * 100));
    }
}
