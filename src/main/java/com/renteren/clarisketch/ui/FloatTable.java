/*
 * Stores floats as a list of rows, each made from an array and read back by row and column index.
 */
package com.renteren.clarisketch.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FloatTable
{
    public List<List<Float>> rows = new ArrayList<>();

    public float getValue(int row, int column)
    {
        return rows.get(row).get(column);
    }

    public FloatTable addRow(Float[] line)
    {
        rows.add(Arrays.asList(line));
        return this;
    }

}
