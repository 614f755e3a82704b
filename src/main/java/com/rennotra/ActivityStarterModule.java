/*
 * Exposes native helpers to JavaScript as the React Native module named ActivityStarter, and each
 * bridge method reports back through the Promise it is given. Notification calls go to one
 * NotificationHelper built in the constructor. View work is queued as UI blocks on the
 * UIManagerModule. A JS bundle path and its app version are kept under the same SharedPreferences
 * keys that MainApplication reads when it picks the bundle. Reload and action-mode queries go
 * through a listener the host installs with setListener; until then restartReactContext rejects
 * and isActionModeVisible reports false.
 */
package com.rennotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.CustomNativeProps;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.library.utilities.AppUtils;
import com.library.utilities.AssetsUtils;
import com.library.utilities.FileUtils;
import com.zentedor.capture.ViewShot;

import java.io.ByteArrayOutputStream;
import java.io.File;

@ReactModule(name = ActivityStarterModule.NAME)
public class ActivityStarterModule extends ReactContextBaseJavaModule {

    /**
     * Host callback for reload and action-mode state; it is null until setListener is called, and
     * both uses check for null first.
     */
    private ActivityStarterModuleListener listener;

    private final NotificationHelper notificationHelper;

    public ActivityStarterModule(ReactApplicationContext context) {
        super(context);
        notificationHelper = new NotificationHelper(context);
    }

//==============================================================================================================================
//  Public methods
//==============================================================================================================================

    public void setListener(ActivityStarterModuleListener listener) {
        this.listener = listener;
    }

//==============================================================================================================================
//  PJS Methods
//==============================================================================================================================

    @ReactMethod
    public void startNewsmemory(ReadableMap readableMap, Promise promise) {
        promise.reject(new NullPointerException("NewsMemory not found"));
    }

    @ReactMethod
    public void closeNativeNewsMemory(Promise promise) {
        promise.reject(new NullPointerException("NewsMemory not found"));
    }

    @ReactMethod
    public void initializeGlobals(Promise promise) {
        // Converts the Bundle from AppUtils.initBaseAppProps into a JS map; MainActivityDelegate
        // builds its launch props from the same call, so JS can fetch the same base values again
        // later.
        WritableMap returnMap = Arguments.fromBundle(AppUtils.initBaseAppProps(getReactApplicationContext()));
        promise.resolve(returnMap);
    }

    @ReactMethod
    public void isKindle(Promise promise) {
        // Resolves when AppUtils.isKindle() is true and rejects otherwise, so callers branch on
        // success versus failure rather than on a returned value.
        if (AppUtils.isKindle()) {
            promise.resolve("Is kindle");
        } else {
            promise.reject(getName(), "Is not kindle");
        }
    }

    @ReactMethod
    public void setCustomNativeProps(ReadableMap props, Promise promise) {
        UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
        // The UI block runs later on the UI thread with the native views available;
        // CustomNativeProps is handed the promise because this method never settles it.
        uiManager.addUIBlock(new CustomNativeProps(props, promise));
    }

    @ReactMethod
    public void captureView(int tag, double scale, ReadableMap options, double quality, Promise promise) {
        // Drawn into a new JPEG file of the cache folder; ViewShot resolves its URI.
        try {
            // createTempFile puts a unique part between the page prefix and the .jpg suffix, so
            // repeated captures do not overwrite each other; if the file cannot be made, nothing
            // is queued and the promise is rejected.
            File output = File.createTempFile("page", ".jpg", getReactApplicationContext().getCacheDir());
            UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
            uiManager.addUIBlock(new ViewShot(tag, scale, options, quality, output, promise));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @ReactMethod
    public void setupChannel(ReadableMap configuration, Promise promise) {
        notificationHelper.setupChannel(configuration, promise);
    }

    @ReactMethod
    public void displayNotification(ReadableMap notification, Promise promise) {
        notificationHelper.displayNotification(notification, promise);
    }

    @ReactMethod
    public void removeDeliveredNotification(String notificationId, Promise promise) {
        notificationHelper.removeDeliveredNotification(notificationId, promise);
    }

    @ReactMethod
    public void saveBundleName(String bundleName, String version, Promise promise) {
        try {
            // Path and app version are stored together; MainApplication.getJSBundleFile uses the
            // path only while the stored version equals the running VERSION_NAME, and
            // getBundleName below reads both back.
            SharedPreferences sp = getReactApplicationContext().getSharedPreferences(MainApplication.SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(MainApplication.SP_BUNDLE_NAME, bundleName);
            editor.putString(MainApplication.SP_BUNDLE_APP_VERSION, version);
            editor.apply();
            WritableMap returnMap = Arguments.createMap();
            promise.resolve(returnMap);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getBundleName(Promise promise) {
        try {
            SharedPreferences sp = getReactApplicationContext().getSharedPreferences(MainApplication.SP_NAME, Context.MODE_PRIVATE);
            String bundleName = sp.getString(MainApplication.SP_BUNDLE_NAME, "");
            String bundleAppVersion = sp.getString(MainApplication.SP_BUNDLE_APP_VERSION, "");
            // Both values default to empty strings when never saved; the promise resolves only if
            // FileUtils.exists reports the saved path present, so a deleted bundle file leads to a
            // rejection even while the keys remain.
            if (FileUtils.exists(bundleName)) {
                WritableMap returnMap = Arguments.createMap();
                returnMap.putString("bundleName", bundleName);
                returnMap.putString("bundleAppVersion", bundleAppVersion);
                promise.resolve(returnMap);
            } else {
                promise.reject(new Exception("no bundle available"));
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void restartReactContext(Promise promise) {
        try {
            // Without a listener nothing can trigger the reload, so the call rejects instead of
            // resolving.
            if (listener != null) {
                listener.onReload();
                WritableMap returnMap = Arguments.createMap();
                promise.resolve(returnMap);
            } else {
                promise.reject(new NullPointerException());
            }

        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void isActionModeVisible(Promise promise) {
        try {
            WritableMap returnMap = Arguments.createMap();
            if (listener != null) {
                // Resolves with a map holding one boolean under result rather than a bare value; a
                // missing listener is reported as false, not as an error.
                returnMap.putBoolean("result", listener.isActionModeVisible());
            } else {
                returnMap.putBoolean("result", false);
            }
            promise.resolve(returnMap);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getBase64FromRes(String resName, Promise promise) {
        try {
            // getIdentifier looks the name up among this package's drawables, e.g. logo for
            // R.drawable.logo; an unknown name yields 0, decodeResource then returns null and
            // compress throws, which lands in the catch and rejects.
            final int imageResId = getReactApplicationContext().getResources()
                    .getIdentifier(resName, "drawable", getReactApplicationContext().getPackageName());

            final Bitmap iconBitmap = BitmapFactory.decodeResource(getReactApplicationContext().getResources(),
                    imageResId);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect; NO_WRAP keeps the Base64 text
            // on a single line.
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            Log.d("BASE64", encoded);
            promise.resolve(encoded);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void assetsCopy(String source, String destination, Promise promise) {
        try {
            // Copies only when destination/source is absent, e.g. source fonts and destination /x
            // checks /x/fonts, so calls after a successful copy resolve at once.
            if (!FileUtils.exists(destination + File.separator + source)) {
                AssetsUtils.copyFileOrDir(getReactApplicationContext(), source, destination);
            }
            promise.resolve("done");
        } catch (Exception e) {
            // Removes whatever part of destination/source the failed copy left behind, so the
            // existence check above does not treat a partial copy as complete on the next call.
            FileUtils.deleteFolder(destination + File.separator + source);
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    //==============================================================================================================================
//  Constants
//==============================================================================================================================
    public static final String NAME = "ActivityStarter";
}
