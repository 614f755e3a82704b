/*
 * Exposes PngView to React Native as RCTPngView and turns the path prop into a File for the view.
 * When the file is missing, or the path cannot become a file, it sends an onImageError event to
 * that view instead of setting a path.
 */
package com.zentedor.png;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.util.Map;

public class RCTPngViewManager extends SimpleViewManager<PngView> {

  private static final String REACT_CLASS = "RCTPngView";

  private final ReactApplicationContext reactContext;

  public RCTPngViewManager(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  @Override
  @NonNull
  protected PngView createViewInstance(@NonNull ThemedReactContext context) {
    return new PngView(context, null);
  }

  @ReactProp(name = "path")
  public void setPath(PngView pngView, String path) {
    try {
      final File file = new File(path);
      // A missing file leaves the view's earlier path unchanged.
      if (file.exists()) {
        pngView.setPath(file);
      } else {
        reactContext
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(pngView.getId(), "onImageError", Arguments.createMap());
      }
    } catch (Exception e) {
      // new File throws NullPointerException for a null path, which lands here and reports the
      // same error.
      reactContext
          .getJSModule(RCTEventEmitter.class)
          .receiveEvent(pngView.getId(), "onImageError", Arguments.createMap());
    }
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Registers onImageError so the event reaches the JavaScript prop of that name.
    return MapBuilder.<String, Object>builder()
        .put("onImageError", MapBuilder.of("registrationName", "onImageError"))
        .build();
  }

  @Override
  @NonNull
  public String getName() {
    return REACT_CLASS;
  }
}
