/*
 * Image view box that stores React-supplied page size, a source image path, a crop rectangle, an
 * index and a visible flag. It supplies its bitmap by asking GraphManager to cut that rectangle
 * out of the decoded source image. GraphManager.getBitmap reads the path and crop rectangle. In
 * GraphManager.addToList the visible flag decides whether the box is shown and filled or cleared
 * and hidden.
 */
package com.zentedor.graph;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.react.bridge.ReadableMap;
import com.zentedor.Box;

public class GraphBox extends Box {
    private String path;
    private double pageWidth;
    private double pageHeight;
    private double top;
    private double left;
    private double boxWidth;
    private double boxHeight;
    private int index;
    private boolean visible;

    public GraphBox(Context context) {
        super(context);
    }


    public void setPageSize(ReadableMap size) {
        this.pageWidth = size.getDouble("width");
        this.pageHeight = size.getDouble("height");
    }

    /**
     * Expects nested maps origin {x, y} and size {width, height}; origin x and y become left and
     * top, which GraphManager truncates to int and uses as pixel offsets into the source image.
     */
    public void setCoordinates(ReadableMap coords) {
        ReadableMap origin = coords.getMap("origin");
        this.top = origin.getDouble("y");
        this.left = origin.getDouble("x");
        ReadableMap size = coords.getMap("size");
        this.boxWidth = size.getDouble("width");
        this.boxHeight = size.getDouble("height");
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public double getOriginTop() {
        return top;
    }

    public double getOriginLeft() {
        return left;
    }

    public double getBoxWidth() {
        return boxWidth;
    }

    public double getBoxHeight() {
        return boxHeight;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The quality argument is ignored; the result is whatever crop GraphManager returns for this
     * box's path and rectangle, or null when it cannot produce one.
     */
    @Override
    public Bitmap getBitmap(int quality) {
        return GraphManager.getInstance().getBitmap(this);
    }

    @Override
    public String toString() {
        return "PdfBox{" +
                "path='" + path + '\'' +
                ", pageWidth=" + pageWidth +
                ", pageHeight=" + pageHeight +
                ", top=" + top +
                ", left=" + left +
                ", boxWidth=" + boxWidth +
                ", boxHeight=" + boxHeight +
                '}';
    }
}
