/*
 * Receives the in-app broadcasts sent by MainActivityDelegate and re-emits their Bundle payloads
 * to JavaScript as device events named onKeyDown, onKeyUp and onNewIntent. onReceive routes by
 * action, and each send method converts the BUNDLE_EXTRA Bundle into a map. sendEvent then emits
 * that map through the current React context of the manager given at construction.
 */
package com.rennotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class NewsMemoryReceiver extends BroadcastReceiver {

    public static final String BROADCAST_ON_KEY_PRESS_DOWN = "com.rennotra.onkeyboardpress.down";
    public static final String BROADCAST_ON_KEY_PRESS_UP = "com.rennotra.onkeyboardpress.up";
    public static final String BROADCAST_ON_NEW_INTENT = "com.rennotra.newsmemory.onnewintent";

    public static final String BUNDLE_EXTRA = "data";

    /**
     * May be null or have no current context, in which case sendEvent drops events.
     */
    private ReactInstanceManager instanceManager;

    public NewsMemoryReceiver(ReactInstanceManager reactInstanceManager) {
        instanceManager = reactInstanceManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Any action other than these three is ignored.
            switch (action) {
                case BROADCAST_ON_KEY_PRESS_DOWN:
                    sendOnKeyPressDown(intent.getBundleExtra(BUNDLE_EXTRA));
                    break;
                case BROADCAST_ON_KEY_PRESS_UP:
                    sendOnKeyPressUp(intent.getBundleExtra(BUNDLE_EXTRA));
                    break;
                case BROADCAST_ON_NEW_INTENT:
                    sendOnNewIntent(intent.getBundleExtra(BUNDLE_EXTRA));
                    break;
            }
        }
    }

    public void sendOnKeyPressDown(Bundle bundle) {
        WritableMap data;
        try {
            data = Arguments.fromBundle(bundle);
        } catch (NullPointerException e) {
            data = Arguments.createMap();
        }
        sendEvent(instanceManager, "onKeyDown", data);
    }

    public void sendOnKeyPressUp(Bundle bundle) {
        WritableMap data;
        try {
            data = Arguments.fromBundle(bundle);
        } catch (NullPointerException e) {
            data = Arguments.createMap();
        }
        sendEvent(instanceManager, "onKeyUp", data);
    }

    public void sendOnNewIntent(Bundle bundle) {
        WritableMap data;
        try {
            data = Arguments.fromBundle(bundle);
        } catch (NullPointerException e) {
            data = Arguments.createMap();
        }
        sendEvent(instanceManager, "onNewIntent", data);
    }

    private void sendEvent(ReactInstanceManager instanceManager, String eventName, WritableMap params) {
        try {
            // Events raised before the React context exists, or after it is gone, are dropped
            // rather than queued.
            if (instanceManager != null && instanceManager.getCurrentReactContext() != null) {
                if (params == null) {
                    params = Arguments.createMap();
                }
                instanceManager.getCurrentReactContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }
        } catch (Exception e) {
            // Emit failures are printed and swallowed, so onReceive does not throw from here.
            e.printStackTrace();
        }
    }
}
