/*
 * Hosts the React Native component "rennotra" through MainActivityDelegate, with its base context
 * first passed through UtilsLang. On create it registers a non-exported receiver for three
 * NewsMemoryReceiver actions and listens for the React context. Once the context exists,
 * ActivityStarterModule gets this activity as its listener. onDestroy undoes both registrations.
 * The activity also tracks whether an action mode is on screen; the module reads that through
 * isActionModeVisible.
 */
package com.rennotra;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ActionMode;

import androidx.core.content.ContextCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.lorsavan.UtilsLang;

/**
 * Hosts the React Native app: relays intents and keys to JavaScript through NewsMemoryReceiver and
 * serves ActivityStarterModule as its listener.
 */
public class MainActivity extends ReactActivity implements ActivityStarterModuleListener, ReactInstanceEventListener {

    private NewsMemoryReceiver newsMemoryReceiver;
    private boolean actionModeVisible = false;

    @Override
    protected String getMainComponentName() {
        return "rennotra";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new MainActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(UtilsLang.changeLang(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver gets the instance manager rather than a React context, because no context
        // may exist yet at this point.
        ReactInstanceManager instanceManager = getReactInstanceManager();
        newsMemoryReceiver = new NewsMemoryReceiver(instanceManager);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NewsMemoryReceiver.BROADCAST_ON_NEW_INTENT);
        filter.addAction(NewsMemoryReceiver.BROADCAST_ON_KEY_PRESS_DOWN);
        filter.addAction(NewsMemoryReceiver.BROADCAST_ON_KEY_PRESS_UP);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; only broadcasts
        // from this app reach the receiver.
        ContextCompat.registerReceiver(this, newsMemoryReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        instanceManager.addReactInstanceEventListener(this);
        // The listener fires only for contexts initialised after it was added. If a context
        // already exists, the same setup is run directly so the module still receives its
        // listener.
        if (instanceManager.getCurrentReactContext() != null) {
            onReactContextInitialized(instanceManager.getCurrentReactContext());
        }
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
        context.getNativeModule(ActivityStarterModule.class).setListener(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registrations in onCreate and runs before super.onDestroy, so neither the
        // receiver nor the listener outlives the activity.
        unregisterReceiver(newsMemoryReceiver);
        getReactInstanceManager().removeReactInstanceEventListener(this);
        super.onDestroy();
    }

    @Override
    public void onReload() {
        // Posted to the UI thread, so onReload may be called from any thread.
        runOnUiThread(() -> getReactInstanceManager().recreateReactContextInBackground());
    }

    @Override
    public boolean isActionModeVisible() {
        return actionModeVisible;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // The flag stays true from here until onActionModeFinished clears it; the module reads it
        // to answer JavaScript.
        actionModeVisible = true;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        actionModeVisible = false;
    }
}
