/*
 * Connects Amazon Device Messaging to JavaScript. The constructor creates the ADM client,
 * subscribes two local broadcast receivers for incoming messages and new tokens, and listens for
 * new activity intents. The receivers and onNewIntent forward data as events through
 * Utils.sendEvent. The bridge methods register the device, read the registration id and read the
 * launch intent. If the ADM class cannot be loaded, the stack trace is printed, none of the setup
 * happens and adm stays null.
 */
package com.amazon.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.device.messaging.ADM;
import com.amazon.library.adm.ADMException;
import com.amazon.library.adm.ADMMessageHandler;
import com.amazon.library.adm.Utils;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class AmazonMessagingModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static final String TAG = "RNAmazonDeviceMessaging";
    /**
     * Null when the ADM classes could not be loaded. getRegId, onNewIntent and
     * getInitialNotification check for that.
     */
    private ADM adm;

    public AmazonMessagingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        try {
            // Probes for the ADM class first, so a missing library surfaces as a
            // ClassNotFoundException or LinkageError that the catch below handles.
            Class.forName("com.amazon.device.messaging.ADM");
            this.adm = new ADM(reactContext);

            LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(reactContext);

            localBroadcastManager.registerReceiver(
                    new MessageReceiver(), new IntentFilter(ADMMessageHandler.ADM_MESSAGE_EVENT));
            localBroadcastManager.registerReceiver(
                    new RefreshTokenReceiver(), new IntentFilter(ADMMessageHandler.ADM_NEW_TOKEN_EVENT));

            reactContext.addActivityEventListener(this);
        } catch (ClassNotFoundException | LinkageError e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void register(final Promise promise) {
        try {
            // startRegister runs only on supported devices, but the promise resolves with an empty
            // map either way.
            if (this.adm.isSupported()) this.adm.startRegister();
            promise.resolve(Arguments.createMap());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getToken(final Promise promise) {
        try {
            // getRegId throws ADMException both when ADM is unsupported and when no registration
            // id exists yet, and either case rejects here.
            String token = this.getRegId();
            WritableMap tokenMap = Arguments.createMap();
            tokenMap.putString("token", token);
            promise.resolve(tokenMap);
        } catch (ADMException e) {
            promise.reject(e);
            e.printStackTrace();
        }
    }

    public String getRegId() throws ADMException {
        if (this.adm != null && this.adm.isSupported()) {
            String token = this.adm.getRegistrationId();
            // A null registration id means registration has not completed.
            if (token != null) {
                Log.d(TAG, "Registration id retrieved");
                return token;
            } else {
                throw new ADMException("not registered");
            }
        } else {
            throw new ADMException("ADM is not supported");
        }

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    @Override
    public void onNewIntent(Intent intent) {
        if (this.adm != null && this.adm.isSupported()) {
            // Only intents carrying a "message_id" extra count as notification opens. The whole
            // extras bundle becomes the ADM_OPENED payload.
            if (intent != null && intent.getExtras() != null && intent.getExtras().getString("message_id") != null) {
                WritableMap messageMap = Arguments.fromBundle(intent.getExtras());
                Utils.sendEvent(getReactApplicationContext(), "ADM_OPENED", messageMap);
            }
        }
    }

    @ReactMethod
    public void getInitialNotification(Promise promise) {
        if (this.adm == null || !this.adm.isSupported()) {
            promise.reject(new Exception("adm unsupported"));
            return;
        }

        // Reads the intent that launched the current activity. For example, extras with message_id
        // "42" resolve with every extra converted to a map.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.w(
                    TAG,
                    "Attempt to call getInitialNotification failed. "
                            + "The current activity is not ready, try calling"
                            + " the method later in the React lifecycle.");
            promise.reject(new Exception("no activity attached"));
            return;
        }

        Intent intent = activity.getIntent();
        // Launch intents without extras, or without a "message_id" extra, reject instead of
        // resolving with an empty map.
        if (intent == null || intent.getExtras() == null) {
            promise.reject(new Exception("app not opened by push"));
            return;
        }

        if (intent.getExtras().getString("message_id") != null) {
            WritableMap notificationMap = Arguments.fromBundle(intent.getExtras());
            promise.resolve(notificationMap);
        } else {
            promise.reject(new Exception("no message id found"));
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "AmazonMessaging";
    }

    private class RefreshTokenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Token broadcasts that arrive while the React instance is inactive are dropped.
            if (getReactApplicationContext().hasActiveCatalystInstance()) {
                Log.d(TAG, "Received new messaging token.");
                // Reads the token and sends it on a new thread. If getRegId throws, the error is
                // only printed and no ADM_TOKEN event fires.
                new Thread(
                        new Runnable() {
                            public void run() {
                                Log.d(TAG, "Sending new messaging token event.");
                                try {
                                    Utils.sendEvent(
                                            getReactApplicationContext(), "ADM_TOKEN", getRegId());
                                } catch (ADMException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .start();
            }
        }
    }

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getReactApplicationContext().hasActiveCatalystInstance()) {
                Log.d(TAG, "Received new message");
                // The message bundle is stored under the ADMMessageHandler.MESSAGE extra, and
                // Utils turns it into the ADM_MESSAGE payload.
                WritableMap message = Utils.parseMessage(intent.getBundleExtra(ADMMessageHandler.MESSAGE));
                Utils.sendEvent(getReactApplicationContext(), "ADM_MESSAGE", message);
            }
        }
    }
}
