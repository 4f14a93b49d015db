/*
 * An ImageView that is also a Picasso Target, so Picasso delivers bitmaps straight into it. It
 * clears the image when a load starts and shows the bitmap when the load succeeds.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class TileImageView extends ImageView implements Target {
	public TileImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TileImageView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
		setImageBitmap(bitmap);
	}

	@Override
	public void onBitmapFailed(Drawable holder) {
	}

	@Override
	public void onPrepareLoad(Drawable placeholder) {
		setImageBitmap(null);
	}
}
