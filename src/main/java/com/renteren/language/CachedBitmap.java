/*
 * Drawable that counts how many displays and caches hold its bitmap. It recycles the bitmap once
 * both counts are zero or below, but only if the bitmap was displayed at least once. Counter
 * updates are synchronized on the drawable.
 */
package com.renteren.language;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class CachedBitmap extends BitmapDrawable {
    private int displayRefCount = 0;
    private int cacheRefCount = 0;
    private boolean hasBeenDisplayed;

    public CachedBitmap(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public void setDisplayed(boolean displayed) {
        synchronized (this) {
            if (displayed) {
                displayRefCount++;
                hasBeenDisplayed = true;
            } else {
                displayRefCount--;
            }
        }
        // The check runs after each counter change, so a release that drops both counts frees the
        // bitmap at once.
        checkState();
    }

    public void setCached(boolean cached) {
        synchronized (this) {
            cacheRefCount += cached ? 1 : -1;
        }
        checkState();
    }

    private synchronized void checkState() {
        Bitmap bitmap = getBitmap();
        // A bitmap that was cached but never shown is not recycled here, and a bitmap that is
        // already recycled is skipped.
        if (cacheRefCount <= 0 && displayRefCount <= 0 && hasBeenDisplayed && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
