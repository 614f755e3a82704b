package com.zentedor.hr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.zentedor.Box;

/**
 * A rule: a solid black box filling its width and height, on screen and in the page image.
 */
public class HrBox extends Box {

    public HrBox(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the whole canvas, padding included.
        canvas.drawColor(Color.BLACK);
    }

    @Override
    public Bitmap getBitmap(int quality) {
        // createBitmap rejects a zero width or height, so a box not yet laid out (0×0) gives a 1×1
        // black bitmap. The quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }
}
