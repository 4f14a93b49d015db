/*
 * Draws a selectable grid of pen stroke widths whose number of choices grows with the number of
 * rows the grid is laid out with. Two static tables, one thin and one thick, each hold one row of
 * dimension strings per level, and thinMode picks the table. layout sets the level to rows minus
 * one. Each cell's frame width, label and selected state come from the string at the current level
 * and cell position, parsed by DimenParser. Selecting a cell applies a PenAction with a copied
 * paint, notifies EventBusHolder when a label is set, and sends a SetPenWidthCommand.
 */
package com.renteren.clarisketch.ui;

import android.graphics.Paint;

import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.SetPenWidthCommand;
import com.renteren.clarisketch.draw.ActionListener;
import com.renteren.clarisketch.draw.PenAction;
import com.renteren.language.DimenParser;
import com.renteren.language.EventBusHolder;

/**
 * Grid of stroke choices depending on block width
 */
public class StrokeWidthTool extends SelectableGrid {

    private static StrokeSizeTable thinSizes = buildThinSizes();
    private static StrokeSizeTable thickSizes = buildThickSizes();

    private boolean thinMode;
    /**
     * Starts at 10, the last row index of both tables, so the fullest set of widths is used until
     * layout sets the real level.
     */
    private int sizeLevel = 10; // set wide until layout

    public StrokeWidthTool(int labelSize, CommandListener sink, boolean thinMode) {
        super(labelSize, sink);
        this.thinMode = thinMode;
    }

    /**
     * Row n holds n+1 widths, so row 2 is 1pt, 3pt, 6pt. The thin widths top out at 10pt, while
     * the thick table reaches 40pt.
     */
    private static StrokeSizeTable buildThinSizes() {
        StrokeSizeTable table = new StrokeSizeTable();
        table.addRow(new String[]{"3pt"});
        table.addRow(new String[]{"3pt", "6pt"});
        table.addRow(new String[]{"1pt", "3pt", "6pt"});
        table.addRow(new String[]{"1pt", "2pt", "4pt", "6pt"});
        table.addRow(new String[]{"1pt", "2pt", "4pt", "6pt", "8pt"});
        table.addRow(new String[]{"1pt", "2pt", "4pt", "5pt", "6pt", "8pt"});
        table.addRow(new String[]{"1pt", "2pt", "4pt", "5pt", "6pt", "8pt", "10pt"});
        table.addRow(new String[]{"1pt", "2pt", "3pt", "4pt", "5pt", "7pt", "9pt", "10pt"});
        table.addRow(new String[]{"1pt", "2pt", "3pt", "4pt", "5pt", "6pt", "7pt", "9pt", "10pt"});
        table.addRow(new String[]{"1pt", "2pt", "3pt", "4pt", "5pt", "6pt", "7pt", "8pt", "9pt", "10pt"});
        table.addRow(new String[]{"0.5pt", "1pt", "2pt", "3pt", "4pt", "5pt", "6pt", "7pt", "8pt", "9pt", "10pt"});
        return table;
    }

    private static StrokeSizeTable buildThickSizes() {
        StrokeSizeTable table = new StrokeSizeTable();
        table.addRow(new String[]{"10pt"});
        table.addRow(new String[]{"5pt", "10pt"});
        table.addRow(new String[]{"5pt", "10pt", "20pt"});
        table.addRow(new String[]{"5pt", "10pt", "15pt", "20pt"});
        table.addRow(new String[]{"5pt", "10pt", "15pt", "20pt", "30pt"});
        table.addRow(new String[]{"5pt", "10pt", "15pt", "20pt", "25pt", "30pt"});
        table.addRow(new String[]{"3pt", "5pt", "10pt", "15pt", "20pt", "25pt", "30pt"});
        table.addRow(new String[]{"1pt", "3pt", "5pt", "10pt", "15pt", "20pt", "25pt", "30pt"});
        table.addRow(new String[]{"1pt", "3pt", "5pt", "10pt", "15pt", "20pt", "25pt", "30pt", "35pt"});
        table.addRow(new String[]{"1pt", "3pt", "5pt", "10pt", "15pt", "20pt", "25pt", "30pt", "35pt", "40pt"});
        table.addRow(new String[]{"1pt", "3pt", "5pt", "8pt", "10pt", "15pt", "20pt", "25pt", "30pt", "35pt", "40pt"});
        return table;
    }

    private StrokeSizeTable currentSizes() {
        return thinMode ? thinSizes : thickSizes;
    }

    @Override
    protected void prepareCellPaint(int position) {
        framePaint.setStrokeWidth(DimenParser.parse(currentSizes().getSize(sizeLevel, position)));
    }

    @Override
    public void layout(int cols, int rows, int originX, int originY) {
        super.layout(cols, rows, originX, originY);
        // Laying out with 3 rows gives level 2, so thin mode then offers 1pt, 3pt and 6pt.
        sizeLevel = rows - 1;
    }

    @Override
    protected boolean isCellSelected(int position) {
        // This uses exact float equality, so a cell shows as selected only when the pen width
        // equals the value parsed from that same table string.
        return currentPen.paint.getStrokeWidth() == DimenParser.parse(currentSizes().getSize(sizeLevel, position));
    }

    @Override
    protected void selectCell(int position) {
        // The current paint is copied, so the new PenAction differs only in width and currentPen's
        // own paint is not modified here.
        Paint paint = new Paint(currentPen.paint);
        float width = DimenParser.parse(currentSizes().getSize(sizeLevel, position));
        paint.setStrokeWidth(width);
        ((ActionListener) sink).apply(new PenAction(paint, currentPen.getLayer(), label));
        if (label != null) EventBusHolder.getInstance().updateStrokeWidth(label, width);
        // The string is parsed again here, giving the same value as width above.
        sink.onCommand(new SetPenWidthCommand(DimenParser.parse(currentSizes().getSize(sizeLevel, position))));
    }

    @Override
    protected String cellLabel(int position) {
        // The label is the table string itself, so "3pt" shows as "3pt".
        return String.format(currentSizes().getSize(sizeLevel, position));
    }
}
