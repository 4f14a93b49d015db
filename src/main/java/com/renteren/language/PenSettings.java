/*
 * A pen's color, stroke width and target layer, parsed from a comma-separated string and written
 * back to one. Color and width are package-private so EventBusHolder can change them; the layer is
 * final.
 */
package com.renteren.language;

import android.graphics.Color;
import android.graphics.Paint;

import com.renteren.clarisketch.draw.DrawingController;
import com.renteren.clarisketch.draw.Layer;

import java.util.Locale;

public class PenSettings {
    int color;
    float width;
    final Layer level;

    public PenSettings(int color, float width, Layer level) {
        this.color = color;
        this.width = width;
        this.level = level;
    }

    /** Parses "#AARRGGBB[,width[,f|b]]", e.g. "#FF000000,1pt,f". */
    public static PenSettings parse(String spec) {
        if (spec == null) return null;
        String[] parts = spec.split(",");
        // Color.parseColor throws IllegalArgumentException on a bad color; a missing width
        // defaults to 1pt, and only a third part starting with "b" selects the background.
        return new PenSettings(Color.parseColor(parts[0].trim()),
                parts.length > 1 ? DimenParser.parse(parts[1]) : DimenParser.parse("1pt"),
                parts.length > 2 && parts[2].trim().startsWith("b") ? Layer.Background : Layer.Foreground);
    }

    public Paint getPaint() {
        // Starts from the default paint so its other settings are kept and only color and width
        // are replaced.
        Paint paint = DrawingController.createDefaultPaint();
        applyTo(paint);
        return paint;
    }

    public void applyTo(Paint paint) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    public Layer getLevel() { return level; }
    public int getColor() { return color; }
    /**
     * For example, an alpha byte of 0x80 gives 128/255, about 0.502.
     */
    public float getAlpha() { return Color.alpha(color) / 255f; }

    @Override
    public String toString() {
        // The width is already in pixels and is written with px, so parsing it back does not scale
        // it again; Locale.US keeps a decimal point, as in "3.500000px", which Float.parseFloat
        // requires.
        return String.format(Locale.US, "#%08X,%fpx,%s", color, width, level == Layer.Background ? "b" : "f");
    }
}
