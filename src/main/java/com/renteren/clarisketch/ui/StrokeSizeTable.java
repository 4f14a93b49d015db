/*
 * Builds a grid of width strings one row at a time; addRow returns the table so calls can chain,
 * and getSize reads one cell.
 */
package com.renteren.clarisketch.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StrokeSizeTable {
    public List<List<String>> rows = new ArrayList<>();

    public StrokeSizeTable addRow(String[] widths) {
        rows.add(Arrays.asList(widths));
        return this;
    }

    public String getSize(int row, int col) {
        return rows.get(row).get(col);
    }
}
