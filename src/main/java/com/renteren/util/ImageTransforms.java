/*
 * A Picasso transformation that redraws a bitmap with corners rounded to a 4dp radius.
 */
package com.renteren.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.renteren.language.AppUtils;
import com.squareup.picasso.Transformation;

public class ImageTransforms {

    public static final Transformation THUMBNAIL = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            float radius = AppUtils.dpToPx(4);
            // ARGB_8888 has an alpha channel, so the cut corners stay transparent.
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The shader fills the rounded rectangle drawn below with the source pixels.
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            // Picasso requires a transformation that returns a new bitmap to recycle its source.
            source.recycle();
            return output;
        }

        @Override
        public String key() {
            // Picasso includes this key in its cache key, so the key must change if the output
            // changes.
            return "thumbnail";
        }
    };
}
