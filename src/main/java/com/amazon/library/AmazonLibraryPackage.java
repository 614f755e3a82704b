/*
 * Gives React Native three Amazon native modules, each built with the same application context:
 * the plain library module, in-app purchasing and device messaging. It provides no view managers.
 */
package com.amazon.library;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AmazonLibraryPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new AmazonLibraryModule(reactContext), new AmazonIAPModule(reactContext), new AmazonMessagingModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
