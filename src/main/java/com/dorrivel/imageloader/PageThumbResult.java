package com.dorrivel.imageloader;

import android.graphics.Bitmap;

// Receives the page thumbnail from the posted request
public class PageThumbResult {
    public Bitmap bitmap;
}
