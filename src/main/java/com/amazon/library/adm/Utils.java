/*
 * Static helpers for the ADM code. They convert a message bundle into a React Native map, emit
 * events to JavaScript, and decide whether an incoming message should be delivered as a foreground
 * event.
 */
package com.amazon.library.adm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

public class Utils {

    private final static String TAG = "ADMUtils";

    public static WritableMap parseMessage(Bundle message) {
        return Arguments.fromBundle(message);
    }

    /**
     * Emits through RCTDeviceEventEmitter; with a null context it only logs, and the event is
     * dropped.
     */
    public static void sendEvent(ReactContext reactContext, String eventName, @Nullable Object params) {
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } else {
            Log.d(TAG, "Missing context - cannot send event!");
        }
    }

    /**
     * Checks whether the application is in foreground or not
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Missing system information counts as background, so the message takes the headless path.
        if (activityManager == null) return false;

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) return false;

        final String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // A match needs foreground importance and a process name equal to the package name, so
            // processes with any other name are not counted.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                try {
                    // For a ReactContext the host must also be RESUMED. Any other context, such as
                    // an application context, fails the cast, and the process check alone decides.
                    ReactContext reactContext = (ReactContext) context;
                    return reactContext.getLifecycleState() == LifecycleState.RESUMED;
                } catch (ClassCastException e) {
                    return true;
                }
            }
        }

        return false;
    }
}
