/*
 * Image view base for boxes whose two getBitmap overloads both return null, so subclasses supply
 * the real bitmap by overriding them.
 */
package com.zentedor;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

public class Box extends AppCompatImageView {
    public Box(Context context) {
        super(context);
    }

    public Bitmap getBitmap() {
        return null;
    }

    public Bitmap getBitmap(int quality) {
        return null;
    }
}
