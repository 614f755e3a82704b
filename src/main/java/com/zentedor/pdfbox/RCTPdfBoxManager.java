/*
 * Exposes PdfBox to React Native under the name RCTPdfBox and copies each JavaScript prop onto the
 * view. After React Native has applied a batch of prop changes it calls onAfterUpdateTransaction.
 * That passes the box to the shared PDFiumManager, so it is rendered or hidden with all new values
 * in place.
 */
package com.zentedor.pdfbox;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTPdfBoxManager extends SimpleViewManager<PdfBox> {

  private static final String REACT_CLASS = "RCTPdfBox";

  private Context context;

  /**
   * Refers only to the most recently created view.
   */
  private PdfBox pdfBox;

  private final PDFiumManager mgrInstance;

  public RCTPdfBoxManager(ReactApplicationContext context) {
    this.context = context;
    // Obtains the shared manager, which is created and starts its idle timer on first use.
    mgrInstance = PDFiumManager.getInstance(this.context);
  }

  @Override
  public PdfBox createViewInstance(ThemedReactContext theme) {
    pdfBox = new PdfBox(theme);
    return pdfBox;
  }

  @ReactProp(name = "path")
  public void setPath(PdfBox boxView, String path) {
    boxView.setPath(path);

  }

  @ReactProp(name = "coordinates")
  public void setCoordinates(PdfBox boxView, ReadableMap coordinates) {
    boxView.setCoordinates(coordinates);
  }

  @ReactProp(name = "pageSize")
  public void setPageSize(PdfBox boxView, ReadableMap pageSize) {
    boxView.setPageSize(pageSize);
  }

  @ReactProp(name = "scale")
  public void setScale(PdfBox boxView, float scale) {
    boxView.setScale(scale);
  }

  @ReactProp(name = "pageId")
  public void setPageId(PdfBox boxView, int id) {
    Log.d(REACT_CLASS, "set page id: " + id);
    boxView.setPageId(id);
  }

  @ReactProp(name = "artId")
  public void setArtId(PdfBox boxView, int artId) {
    Log.d(REACT_CLASS, "set art id: " + artId);
    boxView.setArtId(artId);
  }

  @ReactProp(name = "visible")
  public void setVisible(PdfBox boxView, boolean visible) {
    boxView.setVisible(visible);
  }


  /**
   * Runs after every prop batch, so each change renders the whole box again.
   */
  @Override
  public void onAfterUpdateTransaction(PdfBox pdfBox) {
    super.onAfterUpdateTransaction(pdfBox);
    mgrInstance.addToList(pdfBox);
  }

  /**
   * Lets JavaScript subscribe to these events through props of the same names.
   */
  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return MapBuilder.<String, Object>builder()
            .put("onBoxDrawn", MapBuilder.of("registrationName", "onBoxDrawn"))
            .put("onPdfError", MapBuilder.of("registrationName", "onPdfError"))
            .build();
  }


  @Override
  public String getName() {
    return REACT_CLASS;
  }


  /**
   * Nothing is released here; cached documents are closed only by the manager's idle timer.
   */
  @Override
  public void onDropViewInstance(PdfBox pdfBox) {

  }


}
