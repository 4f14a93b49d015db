/*
 * Caches one tile of the drawing as a bitmap covering bounds in view pixels, renders it from an
 * optional background bitmap and the visible sketch layers, and then draw blits it. render must
 * run before draw has anything to show, and when nothing overlaps the tile the bitmap is dropped
 * so draw does nothing.
 */
package com.renteren.curve;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.renteren.clarisketch.draw.DrawContext;
import com.renteren.clarisketch.draw.DrawingView;
import com.renteren.clarisketch.draw.SketchLayer;

import java.util.ArrayList;

public class BitmapLayer {
  private Point origin;
  private Bitmap bitmap;
  private RectF bounds;
  private boolean drawn = false;
  private DrawContext renderer = new DrawContext();

  public BitmapLayer(Point origin, RectF area) {
    this.origin = origin;
    bounds = area;
  }

  public void draw(Canvas canvas, Paint paint) {
    if (bitmap != null)
      canvas.drawBitmap(bitmap, null, bounds, paint);
  }

  public void setBounds(RectF bounds) {
    this.bounds = bounds;
  }

  public boolean isDrawn() {
    return drawn;
  }

  public boolean render(Matrix viewMatrix, ArrayList<SketchLayer> visibleLayers,
      DrawingView.Mode mode, Bitmap source, int time, String documentPath) {

    // Maps layer coordinates through the view and then shifts them so the tile's top-left corner
    // becomes the bitmap origin.
    Matrix translatedToTile = new Matrix(viewMatrix);
    translatedToTile.postTranslate(-bounds.left, -bounds.top);

    // The inverse view matrix carries the tile's bounds back into layer coordinates for the
    // overlap tests.
    Matrix toLayer = new Matrix();
    viewMatrix.invert(toLayer);

    Rect tileClip = new Rect();
    RectF tile = new RectF();
    toLayer.mapRect(tile, bounds);
    tile.roundOut(tileClip);
    Region tileRegion = new Region(tileClip);

    Rect pixelClip = new Rect();
    bounds.roundOut(pixelClip);

    boolean hasIntersectingLayers = false;

    // Iteration holds the list's monitor, so other code that locks the same list cannot change it
    // during the pass.
    synchronized (visibleLayers) {
      for (SketchLayer layer : visibleLayers) {
        if (layer.intersectsRegion(tileRegion)) {
          hasIntersectingLayers = true;
          break;
        }
      }
    }

    if (!hasIntersectingLayers) {
      // The background bitmap, placed at the layer origin, also counts as content when its
      // rectangle overlaps the tile.
      if (source != null) {
        Rect clip = new Rect(0, 0, source.getWidth(), source.getHeight());
        if (!tileRegion.quickReject(clip)) {
          hasIntersectingLayers = true;
        }
      }
    }

    if (hasIntersectingLayers) {
      // Each render allocates a new bitmap at the tile's rounded-out pixel size; the background is
      // drawn first so the layers paint over it.
      bitmap = Bitmap.createBitmap(pixelClip.width(), pixelClip.height(), Bitmap.Config.ARGB_8888);
      Canvas tileCanvas = new Canvas(bitmap);
      tileCanvas.setMatrix(translatedToTile);

      if (source != null) {
        tileCanvas.drawBitmap(source, 0.0f, 0.0f, null);
      }

      renderer.begin(tileCanvas, null, mode, null, time, null, documentPath);

      synchronized (visibleLayers) {
        for (SketchLayer layer : visibleLayers) {
          layer.drawLayer(renderer);
        }
      }
    } else {
      bitmap = null;
    }

    // drawn is set even when the tile turned out empty.
    drawn = true;
    return hasIntersectingLayers;
  }

  @Override
  public String toString() {
    return String.format("[%d,%d]", origin.x, origin.y);
  }

}
