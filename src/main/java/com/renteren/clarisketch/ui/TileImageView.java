package com.renteren.clarisketch.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.d.a.ae;
import com.d.a.v;

public class TileImageView extends ImageView implements ae {
	public TileImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TileImageView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	@Override
	public void a(Bitmap bitmap, v.d loadedFrom) {
		setImageBitmap(bitmap);
	}

	@Override
	public void a(Drawable holder) {
	}

	@Override
	public void b(Drawable placeholder) {
		setImageBitmap(null);
	}
}
