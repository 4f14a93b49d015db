/*
 * A RelativeLayout that claims every touch event that reaches it, so touches that no child handles
 * stop here instead of falling through to views beneath it.
 */
package com.renteren.clarisketch.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutOpaque extends RelativeLayout {
    public RelativeLayoutOpaque(Context context) {
        super(context);
    }

    public RelativeLayoutOpaque(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public RelativeLayoutOpaque(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public RelativeLayoutOpaque(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for the down event makes this view the target for the rest of that
        // gesture. The View click and long-click handling never runs here.
        return true; // Consumes all touch events.
    }
}
