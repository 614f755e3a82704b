/*
 * Gives React Native one native module, ActivityStarterModule, and four view managers, each built
 * with the same application context. React Native calls both methods while it builds the bridge.
 * JavaScript refers to each view by the name its manager's getName returns, such as "RCTHrBox".
 */
package com.rennotra;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.zentedor.graph.RCTGraphBoxManager;
import com.zentedor.hr.RCTHrBoxManager;
import com.zentedor.pdfbox.RCTPdfBoxManager;
import com.zentedor.png.RCTPngViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the ActivityStarter module and the page views: PDF boxes, graph boxes, rule boxes and
 * the PNG view.
 */
public class ActivityStarterReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A singleton list, so the returned list cannot be added to or changed.
        return Collections.singletonList(new ActivityStarterModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new RCTPdfBoxManager(reactContext),
                new RCTGraphBoxManager(reactContext),
                new RCTHrBoxManager(reactContext),
                new RCTPngViewManager(reactContext));
    }
}
