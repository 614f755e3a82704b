/*
 * Layout that draws an image file stretched to its own bounds. The path is set from outside. The
 * first draw that finds no decoded bitmap schedules a decode on the view's message queue, and a
 * successful decode invalidates the view so the next draw paints it. The running flag keeps only
 * one decode pending at a time.
 */
package com.zentedor.png;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.io.File;

public class PngView extends RelativeLayout {
  /**
   * Sample sizes tried are 1, 3, 5, 7 and 9; the next, 11, reaches this limit and decoding stops.
   */
  private static final int IN_SAMPLE_SIZE_MAX = 10;
  private Bitmap background;
  private File path;
  private boolean running;
  private PaintFlagsDrawFilter antialiasFilter;
  private Paint paint;

  public PngView(Context context, AttributeSet attrs) {
    super(context, attrs);
    antialiasFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    running = false;
    paint = new Paint();
    // A layout skips onDraw unless told that it draws.
    setWillNotDraw(false);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (getBackground() == null)
      canvas.drawColor(Color.TRANSPARENT);
    canvas.setDrawFilter(antialiasFilter);
    if (background != null && !background.isRecycled())
      drawBitmap(canvas, background);
    else
      readBitmap(1);
  }

  private void drawBitmap(Canvas canvas, Bitmap bitmap) {
    Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    // The whole bitmap is scaled into the whole view, so the aspect ratio follows the view, not
    // the image.
    Rect dest = new Rect(0, 0, getWidth(), getHeight());
    canvas.drawBitmap(bitmap, source, dest, paint);
  }

  // Decodes the image, retrying with a larger sample size when memory runs out
  private synchronized void readBitmap(final int inSampleSize) {
    if (path != null && path.exists() && !running && inSampleSize < IN_SAMPLE_SIZE_MAX) {
      running = true;
      // post queues the decode on the UI thread, so it runs after the current draw returns.
      post(new Runnable() {
        @Override
        public void run() {
          try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            // A sample size above 1 decodes a reduced bitmap that needs less memory.
            background = BitmapFactory.decodeFile(path.getPath(), options);
            if (background != null)
              invalidate();
            // A null result clears the flag without invalidating, so no retry happens until
            // something else redraws the view.
            running = false;
          } catch (OutOfMemoryError err) {
            // The flag is cleared first, or the retry below would fail the guard.
            running = false;
            System.gc();
            readBitmap(inSampleSize + 2);
          }
        }
      });
    }
  }

  @SuppressWarnings("unused")
  public File getPath() {
    return path;
  }

  public void setPath(File path) {
    this.path = path;
  }

}
