/*
 * ImageView that flags CachedBitmap drawables as displayed while shown and not displayed once
 * replaced or detached, recursing through LayerDrawable layers.
 */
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

    private static void markDisplayed(final Drawable drawable, final boolean displayed) {
        // Other drawable types, and null, are ignored.
        if(drawable instanceof CachedBitmap) {
            ((CachedBitmap) drawable).setDisplayed(displayed);
        } else if(drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
                markDisplayed(layerDrawable.getDrawable(i), displayed);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);

        // Going through setImageDrawable(null) flags the current drawable as no longer displayed.
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Taken before super replaces it, so it can be unflagged afterwards.
        Drawable oldDrawable = getDrawable();

        // Call super to set new Drawable
        super.setImageDrawable(drawable);

        // Clean up old Drawable
        markDisplayed(drawable, true); // Ensure we don't recycle new drawable.
        markDisplayed(oldDrawable, false);
    }
}
