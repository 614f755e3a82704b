/*
 * Registers a native module named "AmazonLibrary" that exposes no bridge methods and only keeps
 * the context it was given.
 */
package com.amazon.library;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AmazonLibraryModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public AmazonLibraryModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "AmazonLibrary";
    }
}
