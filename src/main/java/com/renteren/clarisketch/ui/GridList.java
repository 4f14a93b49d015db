/*
 * A grid view that differs from the plain grid only in reporting its solid color from the shared
 * theme value, with constructors for layout inflation.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.renteren.language.ThemeColors;

public class GridList extends GridView {
    public GridList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Solid background color used for the fading edges.
     */
    @Override
    public int getSolidColor() {
        // The static field is read on every call, so a theme change shows up at the next draw.
        return ThemeColors.gridSolidColor;
    }
}
