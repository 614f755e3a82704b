/*
 * Image view holding the geometry of one PDF region: the file path, the page size, the box origin
 * and size in points, a display scale, and page and art ids. React props fill the fields, and
 * PDFiumManager reads them through the getters to render the region. The manager then delivers the
 * bitmap through setBitmap, which posts it to the UI thread. Two boxes are equal when their scale,
 * page id and art id match, whatever their path or geometry.
 */
package com.zentedor.pdfbox;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.zentedor.Box;

public class PdfBox extends Box {

  private String path;

  /**
   * Clamped to at least 1 by setScale; it is 0 until setScale is called.
   */
  private float scale;

  private double pageWidth;

  private double pageHeight;

  /**
   * Box origin in page points; the manager negates it to shift the page so this point lands at the
   * bitmap's corner.
   */
  private double top;

  private double left;

  private double boxWidth;

  private double boxHeight;

  private int artId;

  private int pageId;

  /**
   * False until the visible prop arrives, so a new box stays hidden.
   */
  private boolean visible;

  private Bitmap bitmap;


  public PdfBox(Context context) {
    super(context);
  }

  public void setPageSize(ReadableMap pageSize) {
    this.pageWidth = pageSize.getDouble("width");
    this.pageHeight = pageSize.getDouble("height");
  }

  public void setCoordinates(ReadableMap coordinates) {
    ReadableMap origin = coordinates.getMap("origin");
    this.top = origin.getDouble("y");
    this.left = origin.getDouble("x");
    ReadableMap size = coordinates.getMap("size");
    this.boxWidth = size.getDouble("width");
    this.boxHeight = size.getDouble("height");
  }

  public void setPageWidth(double pageWidth) {
    this.pageWidth = pageWidth;
  }

  public void setPageHeight(double pageHeight) {
    this.pageHeight = pageHeight;
  }

  public void setOrigY(double origY) {
    this.top = origY;
  }

  public void setOrigX(double origX) {
    this.left = origX;
  }

  public void setBoxWidth(double boxWidth) {
    this.boxWidth = boxWidth;
  }

  public void setBoxHeight(double boxHeight) {
    this.boxHeight = boxHeight;
  }


  public void setScale(float scale) {
    // For example, 0.5 becomes 1.0, while 2.5 stays 2.5.
    this.scale = Math.max(scale, 1.0f);
  }

  public void setPath(String path) {
    this.path = path;
  }


  public String getPath() {
    return path;
  }

  public float getScale() {
    return scale;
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


  public void setArtId(int artId) {
    this.artId = artId;
  }

  public void setPageId(int pageId) {
    this.pageId = pageId;
  }

  /**
   * For example, scale 2, page 3 and art 7 give "2.0_3_7".
   */
  public String getKey() {
    return scale + "_" + pageId + "_" + artId;
  }

  @Override
  public String toString() {
    return "PdfBox{" +
            "path='" + path + '\'' +
            ", scale=" + scale +
            ", pageWidth=" + pageWidth +
            ", pageHeight=" + pageHeight +
            ", top=" + top +
            ", left=" + left +
            ", boxWidth=" + boxWidth +
            ", boxHeight=" + boxHeight +
            ", artId=" + artId +
            ", pageId=" + pageId +
            '}';
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (obj instanceof PdfBox) {
      PdfBox boxObj = (PdfBox) obj;
      return this.getKey().equals(boxObj.getKey());
    }
    return false;
  }

  /**
   * Rendering runs on the manager's worker thread, and views may be changed only on the UI thread,
   * so the bitmap is applied there.
   */
  public void setBitmap(Bitmap bmp) {
    UiThreadUtil.runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                setImageBitmap(bmp);
              }
            });
  }

  @Override
  public Bitmap getBitmap(int scale) {
    // The int scale is widened to double, and the render goes through the manager's lock like the
    // worker's renders.
    return PDFiumManager.getInstance(getContext()).getBitmap(this, scale);
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }
}
