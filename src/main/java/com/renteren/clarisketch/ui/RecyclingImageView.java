package com.renteren.clarisketch.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renteren.language.CachedBitmap;

public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static void recycleDrawable(final Drawable drawable, final boolean recycled) {
        if(drawable instanceof CachedBitmap) {
            ((CachedBitmap) drawable).setRecycled(recycled);
        } else if(drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
                recycleDrawable(layerDrawable.getDrawable(i), recycled);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);

        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable oldDrawable = getDrawable();

        // Call super to set new Drawable
        super.setImageDrawable(drawable);

        // Clean up old Drawable
        recycleDrawable(drawable, true); // Ensure we don't recycle new drawable.
        recycleDrawable(oldDrawable, false);
    }
}
