/*
 * Registers GraphBox with React Native as RCTGraphBox; each prop setter only stores its value on
 * the view. After React applies a batch of prop updates to a view, onAfterUpdateTransaction hands
 * the view to the shared GraphManager. The crop and visibility are therefore worked out from the
 * complete, current set of props, not after each single prop.
 */
package com.zentedor.graph;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTGraphBoxManager extends SimpleViewManager<GraphBox> {
    private static final String REACT_CLASS = "RCTGraphBox";
    private final GraphManager mgrInstance;

    public RCTGraphBoxManager(ReactApplicationContext ctx) {
        mgrInstance = GraphManager.getInstance();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public GraphBox createViewInstance(ThemedReactContext reactContext) {
        return new GraphBox(reactContext);
    }

    @ReactProp(name = "index")
    public void setIndex(GraphBox view, int index) {
        view.setIndex(index);
    }

    @ReactProp(name = "path")
    public void setPath(GraphBox view, String path) {
        view.setPath(path);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(GraphBox view, ReadableMap coords) {
        view.setCoordinates(coords);
    }

    @ReactProp(name = "pageSize")
    public void setPageSize(GraphBox view, ReadableMap size) {
        view.setPageSize(size);
    }

    @ReactProp(name = "visible")
    public void setVisible(GraphBox view, boolean visible) {
        view.setVisible(visible);
    }

    @Override
    public void onDropViewInstance(GraphBox graphBox) {
    }

    /**
     * super runs first, then the view is queued or hidden; this repeats after every update batch,
     * so each batch crops a visible box again.
     */
    @Override
    public void onAfterUpdateTransaction(GraphBox graphBox) {
        super.onAfterUpdateTransaction(graphBox);
        mgrInstance.addToList(graphBox);
    }
}
