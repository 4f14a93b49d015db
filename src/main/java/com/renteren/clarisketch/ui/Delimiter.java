/*
 * Sizes a plain view as a 1 dp divider for its parent LinearLayout: the full offered width in a
 * vertical layout, the full offered height in a horizontal one, and zero size under any other
 * parent.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.renteren.language.AppUtils;

public class Delimiter extends View {
    public Delimiter(Context context) {
        super(context);
    }

    public Delimiter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Delimiter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is used whatever its mode, so a wrap_content divider still spans all the
        // space offered.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int layoutSize = AppUtils.dpToPx(1);
        if (getParent() instanceof LinearLayout) {
            if (((LinearLayout)getParent()).getOrientation() == LinearLayout.VERTICAL)
                setMeasuredDimension(widthSize, layoutSize);
            else
                setMeasuredDimension(layoutSize, heightSize);
        } else {
            setMeasuredDimension(0, 0);
        }
    }
}
