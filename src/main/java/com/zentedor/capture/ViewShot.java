/*
 * Renders a page image from a React view. React Native's UI manager runs execute, which resolves
 * the view by its tag and either rejects the promise or hands the view to a new background thread.
 * That thread sizes a page bitmap from the requested dp dimensions and fits the view's scaled size
 * inside it, less the margins. It then draws each supported child box's own bitmap at its scaled,
 * centred position. The page is written as a JPEG to the output file and the promise resolves with
 * that file's URI; any exception on the way rejects it instead.
 */
package com.zentedor.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.zentedor.Box;
import com.zentedor.graph.GraphBox;
import com.zentedor.hr.HrBox;
import com.zentedor.pdfbox.PdfBox;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ViewShot implements UIBlock {
    public static final String ERROR_UNABLE_TO_SNAPSHOT = "E_UNABLE_TO_SNAPSHOT";
    private static final String TAG = "ViewShot";
    /**
     * Lock for weakBitmaps, which recycleBitmap can reach from several capture threads at once,
     * since each capture starts its own thread.
     */
    private static final Object guardBitmaps = new Object();
    /**
     * Weak-keyed set: a bitmap added here drops out once nothing else references it.
     */
    private static final Set<Bitmap> weakBitmaps = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
    private final int tag;
    private final double pdfQuality;
    private final File output;
    private final Promise promise;
    /**
     * Factor from the view's layout pixels to capture pixels, applied both to the view size and to
     * each child's position.
     */
    private double realScale;
    private double margin = 0;
    private double pageWidth = 0;
    private double pageHeight = 0;
    private PaintFlagsDrawFilter antialiasFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ViewShot(int tag, double scale, ReadableMap options, double quality, File output, Promise promise) {
        // width and height are read without a presence check and are page sizes in dp; margin is
        // optional, defaults to 0 and is later used as pixels, not converted from dp.
        pageWidth = options.getDouble("width");
        pageHeight = options.getDouble("height");
        margin = options.hasKey("margin") ? options.getDouble("margin") : 0;
        this.tag = tag;
        this.realScale = scale;
        this.pdfQuality = quality;
        this.output = output;
        this.promise = promise;
    }

    @Override
    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
        View view;
        try {
            view = nativeViewHierarchyManager.resolveView(tag);
        } catch (IllegalViewOperationException e) {
            view = null;
        }
        // A failed resolveView and a null result both end here, so the caller gets one error code
        // for a missing view.
        if (view == null) {
            Log.e(TAG, "No view found with reactTag: " + this.tag, new AssertionError());
            promise.reject(ERROR_UNABLE_TO_SNAPSHOT, "No view found with reactTag: " + this.tag);
        } else {
            captureViewImpl(view);
        }
    }

    private void captureViewImpl(@NonNull final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Scaled view size; a view not yet laid out gives 0 and is rejected before it can
                // be used as a divisor below.
                int wb = (int) (view.getWidth() * realScale);
                int hb = (int) (view.getHeight() * realScale);
                if (wb <= 0 || hb <= 0) {
                    promise.reject(new RuntimeException("Impossible to snapshot the view: view is invalid"));
                    return;
                }
                final DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
                int width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) pageWidth, metrics));
                int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) pageHeight, metrics));
                float scaleY = (float) (height - (margin * 2)) / hb;
                float scaleX = (float) (width - (margin * 2)) / wb;
                float scale = 1;
                // The fit only shrinks: if both factors are at least 1, scale stays 1 and the
                // content keeps its size. Example: page 600x800 px, margin 20, view 1160x1000
                // gives scaleX = 560/1160 ≈ 0.483 and scaleY = 760/1000 = 0.76, so scale ≈ 0.483.
                if (scaleX < 1 || scaleY < 1) {
                    scale = Math.min(scaleX, scaleY);
                }
                try {
                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    final Canvas canvas = new Canvas(bitmap);
                    // White bg because when default bg transparent and jpeg conversion, bg will be black
                    canvas.drawColor(Color.WHITE);
                    canvas.setDrawFilter(antialiasFilter);

                    Paint paint = new Paint();
                    float left = 0;
                    float top = 0;

                    // Centring offsets, clamped at 0; in the example dLeft = (600 - 560)/2 = 20
                    // and dTop = (800 - 483)/2 ≈ 158.5.
                    double dLeft = Math.max(0f, ((width - (wb * scale)) / 2f));
                    double dTop = Math.max(0f, ((height - (hb * scale)) / 2f));
                    // A view that is not a ViewGroup throws here, and the outer catch rejects the
                    // promise.
                    final ViewGroup vg = (ViewGroup) view;
                    Box child;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View childAt = vg.getChildAt(i);
                        // Only these three box types are painted; any other child is skipped.
                        if (childAt instanceof PdfBox || childAt instanceof HrBox || childAt instanceof GraphBox) {
                            child = (Box) childAt;
                            Bitmap childBitmap = child.getBitmap((int) pdfQuality);
                            // A null child bitmap throws here, which rejects the whole capture.
                            Rect src = new Rect(0, 0, childBitmap.getWidth(), childBitmap.getHeight());

                            // The child's layout position goes through the same realScale and fit
                            // scale as the view size, then is shifted by the centring offset.
                            left = (float) (dLeft + child.getLeft() * realScale * scale);
                            top = (float) (dTop + child.getTop() * realScale * scale);
                            float right = (float) (left + child.getWidth() * realScale * scale);
                            float bottom = (float) (top + child.getHeight() * realScale * scale);
                            RectF dst = new RectF(left, top, right, bottom);
                            canvas.drawBitmap(childBitmap, src, dst, paint);
                            recycleBitmap(childBitmap);
                        }
                    }
                    // JPEG at quality 100; try-with-resources closes the stream before the URI is
                    // resolved.
                    try (FileOutputStream out = new FileOutputStream(output)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    promise.resolve(Uri.fromFile(output).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    promise.reject(e);
                }
            }
        }).start();
    }

    /**
     * Adds the bitmap to the weak set under the lock; it does not call recycle on it.
     */
    private static void recycleBitmap(@NonNull Bitmap bitmap) {
        synchronized (guardBitmaps) {
            weakBitmaps.add(bitmap);
        }
    }
}
