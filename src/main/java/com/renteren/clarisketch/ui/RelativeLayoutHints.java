/*
 * Lays out children as a normal RelativeLayout, then gives each HintView child a second pass
 * through its layoutAroundAnchor method, passing this layout and the bounds it received from its
 * parent.
 */
package com.renteren.clarisketch.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutHints extends RelativeLayout {
    public RelativeLayoutHints(Context context) {
        super(context);
    }

    public RelativeLayoutHints(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutHints(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public RelativeLayoutHints(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs first so every child already has its standard RelativeLayout position before any
        // HintView is adjusted.
        super.onLayout(changed, l, t, r, b);

        for (int i=0; i<getChildCount(); i++) {
            View v = getChildAt(i);
            // Children that are not HintView instances keep the position from the standard pass.
            if (v instanceof HintView) {
                ((HintView)v).layoutAroundAnchor(this, l,t,r,b);
            }
        }
    }
}
