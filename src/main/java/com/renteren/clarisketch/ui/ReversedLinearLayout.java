/*
 * A LinearLayout that shows children in reverse order of addition, because each view added with
 * layout params is inserted at index 0.
 */
package com.renteren.clarisketch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ReversedLinearLayout extends LinearLayout {

    public ReversedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public ReversedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // LayoutInflater adds XML children through this overload, so the last child in the XML
        // ends up first on screen.
        super.addView(child, 0, params);
    }
}
