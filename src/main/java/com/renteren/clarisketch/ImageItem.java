/*
 * Mutable holder for one image entry: its URI or file path, an optional decoded bitmap, a pending
 * flag and a New, Open or Loading state.
 */
package com.renteren.clarisketch;

import android.graphics.Bitmap;
import android.net.Uri;

public class ImageItem {
    public enum ItemState {New, Open, Loading}

    public Uri imageUri;
    public ItemState state = ItemState.New;
    public boolean pending;
    public Bitmap bitmap = null;
    public String path = null;

    /**
     * The no-argument form replaces the field default New with Loading.
     */
    public ImageItem() {
        state = ItemState.Loading;
    }

    public ImageItem(ItemState state) {
        this.state = state;
    }

    public ImageItem(String path) {
        this.state = ItemState.Open;
        this.path = path;
    }

    @Override
    public String toString() {
        // Example: an Open item with a bitmap and no URI prints "Open bmp".
        return String.format("%s %s%s", state, bitmap != null ? "bmp" : "", imageUri != null ? imageUri : "");
    }
}
