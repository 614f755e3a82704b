/*
 * Process-wide singleton that caches decoded source images by path and cuts each GraphBox's
 * rectangle out of them. addToList is the entry point after a box's props change. A visible box is
 * queued on a single worker thread, which posts back to the UI thread; there getBitmap decodes the
 * source (first use only), crops it and sets the result as the box image. Hidden boxes are cleared
 * and set GONE at once, without touching the worker.
 */
package com.zentedor.graph;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.UiThreadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GraphManager {
    private static GraphManager instance;
    private HashMap<String, Bitmap> graphBitmaps;
    private ExecutorService executors;

    private GraphManager() {
        executors = Executors.newFixedThreadPool(1);
        graphBitmaps = new HashMap<String, Bitmap>();
    }

    public static GraphManager getInstance() {
        if (instance == null) {
            synchronized (GraphManager.class) {
                if (instance == null) {
                    instance = new GraphManager();
                }
            }
        }
        return instance;
    }

    /**
     * get Bitmap
     *
     * @param path path of Graph image
     * @return Graph bitmap
     */
    public Bitmap getGraphBitmap(String path) {
        // On a cache miss, decode only if the file exists; a missing file or failed decode leaves
        // no usable entry, so null is returned and the next call tries again.
        if (graphBitmaps.get(path) == null) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    graphBitmaps.put(path, BitmapFactory.decodeFile(file.getAbsolutePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return graphBitmaps.get(path);
    }

    public Bitmap getBitmap(GraphBox graphBox) {
        try {
            Bitmap bitmap = getGraphBitmap(graphBox.getPath());
            // Origin and size are truncated to int: origin (10.7, 20.2) with size 100.9x50 crops a
            // 100x50 region at (10, 20). A null source or a rectangle outside the image throws and
            // yields null.
            return Bitmap.createBitmap(bitmap,
                    (int) graphBox.getOriginLeft(),
                    (int) graphBox.getOriginTop(),
                    (int) graphBox.getBoxWidth(),
                    (int) graphBox.getBoxHeight());
        } catch (Exception ignore) {
            // ignore
        }
        return null;
    }

    void addToList(final GraphBox view) {
        if (view.isVisible()) {
            view.setVisibility(View.VISIBLE);
            executors.submit(new Runnable() {
                @Override
                public void run() {
                    renderBox(view);
                }
            });
        } else {
            // Resource id 0 clears the current image before the box is hidden.
            view.setImageResource(0);
            view.setVisibility(View.GONE);
        }
    }

    private void cropBitmap(final GraphBox view) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setImageBitmap(getBitmap(view));
            }
        });
    }

    private void renderBox(GraphBox box) {
        try {
            Log.d("GRAPH_MANAGER_BOX", box.toString());
            cropBitmap(box);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
