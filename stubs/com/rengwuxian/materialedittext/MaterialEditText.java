// Stand-in for com.rengwuxian.materialedittext.MaterialEditText: a framework EditText.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A plain EditText; the library's floating-label attributes do nothing here.
 */
public class MaterialEditText extends EditText {
    public MaterialEditText(Context context) { super(context); }
    public MaterialEditText(Context context, AttributeSet attrs) { super(context, attrs); }
    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
