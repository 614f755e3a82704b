/*
 * Customizes the React Native activity delegate so the app starts with props built from the
 * launching Intent, and forwards later intents and key events to JavaScript. At onCreate the props
 * are the AppUtils base values plus a url derived from the Intent, and getLaunchOptions hands them
 * to the React root. New intents and key presses are not sent to JS directly. They are broadcast
 * within the app's package as Bundles under NewsMemoryReceiver.BUNDLE_EXTRA, and
 * NewsMemoryReceiver turns them into device events.
 */
package com.rennotra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.library.utilities.AppUtils;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.Set;

public class MainActivityDelegate extends ReactActivityDelegate {

    private static final String TAG = "MAIN_ACTIVITY";

    /**
     * Filled in onCreate before super.onCreate runs, because the superclass loads the app and
     * reads getLaunchOptions at that point.
     */
    private Bundle mInitialProps = null;
    private Activity mActivity;

    public MainActivityDelegate(Activity activity, String mainComponentName) {
        super(activity, mainComponentName);
        mActivity = activity;
    }

    @Override
    protected ReactRootView createRootView(Bundle initialProps) {
        // Ignores initialProps; launch props reach the app through getLaunchOptions instead.
        return new RNGestureHandlerEnabledRootView(mActivity);
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        Log.d(TAG, "new intent received");
        // An intent that carries nothing usable is not forwarded, but the superclass still
        // receives every intent.
        if (!intentIsEmpty(intent)) {
            Bundle props = getPropsFromIntent(intent);
            Log.d(TAG, "new intent received props: " + props.toString());
            Intent broadcast = new Intent();
            broadcast.setAction(NewsMemoryReceiver.BROADCAST_ON_NEW_INTENT);
            // setPackage restricts delivery to receivers inside this app.
            broadcast.setPackage(mActivity.getPackageName());
            broadcast.putExtra(NewsMemoryReceiver.BUNDLE_EXTRA, props);
            mActivity.sendBroadcast(broadcast);
        }
        return super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mInitialProps = getPropsFromIntent(mActivity.getIntent());
        Log.d(TAG, "on create props: " + mInitialProps.toString());
        super.onCreate(null);
    }

    /**
     * Returns false, meaning usable, in three cases: the data URI host equals the checked host,
     * the extras hold a non-empty path, or the extras hold both a non-empty machine and a
     * non-empty pSetup. Because && binds tighter than ||, machine=a with an empty pSetup and no
     * path still counts as empty.
     */
    private boolean intentIsEmpty(Intent intent) {
        boolean isEmpty = true;
        if (intent != null) {
            Uri intentUri = intent.getData();
            if (intentUri == null || !("samplepaper.reader.example".equals(intentUri.getHost()))) {
                if (intent.getExtras() != null) {
                    Bundle externalIntentParams = intent.getExtras();
                    if (externalIntentParams.containsKey("path") && !externalIntentParams.getString("path", "").isEmpty()
                            || externalIntentParams.containsKey("machine") && !externalIntentParams.getString("machine", "").isEmpty() && externalIntentParams.containsKey("pSetup") && !externalIntentParams.getString("pSetup", "").isEmpty()) {
                        isEmpty = false;
                    }
                }
            } else {
                isEmpty = false;
            }
        }
        Log.d(TAG, "intent is empty: " + isEmpty);
        return isEmpty;
    }

    private Bundle getPropsFromIntent(Intent intent) {
        // Base props are always present; intent-derived keys are merged on top and replace any
        // base key of the same name.
        Bundle initParams = AppUtils.initBaseAppProps(mActivity);
        if (!intentIsEmpty(intent)) {
            initParams.putAll(getBundleFromIntent(intent));
        }
        return initParams;
    }

    private Bundle getBundleFromIntent(Intent intent) {
        Bundle bundle = new Bundle();
        if (intent != null) {
            Uri intentUri = intent.getData();
            // A deep link with the checked host is passed through unchanged as url; otherwise
            // every extra becomes a query parameter.
            if (intentUri != null && "samplepaper.reader.example".equals(intentUri.getHost())) {
                bundle.putString("url", intentUri.toString());
            } else {
                if (intent.getExtras() != null && intent.getExtras().size() > 0) {
                    Bundle externalIntentParams = intent.getExtras();
                    // Falls back to load when there is no path extra; path is also repeated among
                    // the query parameters built below.
                    String path = externalIntentParams.getString("path", "load");
                    // Rebuilds the extras as a deep link query string
                    StringBuilder stringBuilder = new StringBuilder("com.newsmemory" + "://" + path + "/?");
                    Set<String> keys = externalIntentParams.keySet();
                    for (String key : keys) {
                        stringBuilder.append(key);
                        stringBuilder.append("=");
                        stringBuilder.append(externalIntentParams.get(key));
                        // Each pair ends with &, so extras path=home and id=5 give a url ending
                        // ://home/?path=home&id=5&, with the pair order set by keySet.
                        stringBuilder.append("&");
                    }
                    bundle.putString("url", stringBuilder.toString());
                    if ("1".equals(externalIntentParams.getString("isStartedFromAnotherApp", "0"))) {
                    }
                }
            }
        }
        return bundle;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key event is broadcast first and then handed to the superclass, whose return value
        // is passed back unchanged.
        sendKeysEvent(NewsMemoryReceiver.BROADCAST_ON_KEY_PRESS_DOWN, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        sendKeysEvent(NewsMemoryReceiver.BROADCAST_ON_KEY_PRESS_UP, event);
        return super.onKeyUp(keyCode, event);
    }

    private void sendKeysEvent(String action, KeyEvent event) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(mActivity.getPackageName());
        intent.putExtra(NewsMemoryReceiver.BUNDLE_EXTRA, getKeysBundle(event));
        mActivity.sendBroadcast(intent);
    }

    private Bundle getKeysBundle(KeyEvent event) {
        Bundle bundle = new Bundle();
        try {
            // getDisplayLabel is guarded, so a failure only leaves label out; every other field is
            // still added.
            bundle.putString("label", String.valueOf(event.getDisplayLabel()));
        } catch (Exception e) {
        }
        bundle.putString("number", String.valueOf(event.getNumber()));
        bundle.putString("characters", event.getCharacters());
        // Times are KeyEvent uptime milliseconds stored as doubles.
        bundle.putDouble("downTime", event.getDownTime());
        bundle.putDouble("eventTime", event.getEventTime());
        bundle.putInt("keyCode", event.getKeyCode());
        bundle.putInt("unicodeChar", event.getUnicodeChar());
        bundle.putInt("repeatCount", event.getRepeatCount());
        return bundle;
    }

    @Override
    protected Bundle getLaunchOptions() {
        return mInitialProps;
    }

}
