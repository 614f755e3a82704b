package com.zentedor.hr;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Exposes HrBox to React Native as "RCTHrBox"; its size comes from the layout.
 */
public class RCTHrBoxManager extends SimpleViewManager<HrBox> {

    private static final String REACT_CLASS = "RCTHrBox";

    /**
     * The context is not kept; each view gets its themed context in createViewInstance.
     */
    public RCTHrBoxManager(ReactApplicationContext context) {
    }

    @Override
    public HrBox createViewInstance(ThemedReactContext context) {
        return new HrBox(context);
    }

    @Override
    public String getName() {
        // Must equal the component name JavaScript uses.
        return REACT_CLASS;
    }
}
