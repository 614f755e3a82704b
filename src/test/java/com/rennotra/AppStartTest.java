/*
 * Robolectric tests that start MainActivity through AppHost and then read what the app sent
 * towards JavaScript, which ShadowCatalystInstanceImpl records in its shared static calls list.
 * launchProps and deviceEvents scan that list for the runApplication call and for emitted events
 * whose names start with "on". The tests check the launch props, root view and native modules, the
 * events raised by new intents and keys, the downloaded bundle that ActivityStarterModule saves
 * and ReactNativeHost loads, and a reload of the React context.
 */
package com.rennotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.rennotra.shadows.ShadowCatalystInstanceImpl;
import com.rennotra.shadows.ShadowCatalystInstanceImpl.JsCall;
import com.rennotra.shadows.ShadowNativeMaps;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Returns the initialProps of the first recorded runApplication call, after checking that it
     * started the component named rennotra. With no such call it fails with the whole record in
     * its message, so the failure shows what did reach JavaScript.
     */
    static ReadableMap launchProps() {
        for (JsCall call : ShadowCatalystInstanceImpl.calls) {
            if (call.method.equals("runApplication")) {
                assertEquals("rennotra", call.args.get(0));
                // The props map is a WritableNativeMap whose values live in its Robolectric
                // shadow, so ShadowNativeMaps.contents is the way to read them back.
                return ShadowNativeMaps.contents((WritableNativeMap) call.args.get(1)).getMap("initialProps");
            }
        }
        throw new AssertionError("AppRegistry.runApplication not called: " + ShadowCatalystInstanceImpl.calls);
    }

    @Test
    public void deepLinkStartsTheAppWithItsUrl() {
        String link = "https://samplepaper.reader.example/edition?date=20211020";
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();

        ReadableMap props = launchProps();
        assertEquals(link, props.getString("url"));
        assertEquals("aim_sampletown_rn_3502", props.getString("pSetup"));
        assertEquals("3.5.02", props.getString("appVersionName"));

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The message names the actual first child, so a wrong root view shows in the failure.
        assertTrue(String.valueOf(content.getChildAt(0)), content.getChildAt(0) instanceof RNGestureHandlerEnabledRootView);
        // Startup also sets the light theme, an English default locale and the allow-RTL flag in
        // I18nUtil's preferences. The false default makes the last check fail when the flag was
        // never written.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("en", Locale.getDefault().getLanguage());
        assertTrue(activity.getSharedPreferences(I18nUtil.class.getName(), 0).getBoolean("RCTI18nUtil_allowRTL", false));

        ReactContext context = AppHost.reactContext(activity);
        // Each named native module must be registered on the running instance, and the module name
        // is the assertion message.
        for (String module : new String[]{"ActivityStarter", "AmazonIAPLibrary", "AmazonMessaging", "RNShare", "RNFSManager", "RNGestureHandlerModule"}) {
            assertNotNull(module, context.getCatalystInstance().getNativeModule(module));
        }
    }

    @Test
    public void extrasBecomeTheUrl() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("path", "reader");
        AppHost.launch(intent);

        // With no data URI the extras are built into the url: here the single extra path=reader
        // gives the query path=reader followed by a trailing &.
        assertEquals("com.newsmemory://reader/?path=reader&", launchProps().getString("url"));
    }

    /**
     * Lists each recorded emit whose event name starts with "on" as the name, a space and the
     * payload's text, in recorded order.
     */
    static List<String> deviceEvents() {
        List<String> events = new ArrayList<>();
        for (JsCall call : ShadowCatalystInstanceImpl.calls) {
            if (call.method.equals("emit") && ((String) call.args.get(0)).startsWith("on")) {
                events.add(call.args.get(0) + " " + call.args.get(1));
            }
        }
        return events;
    }

    @Test
    public void newIntentsAndKeysReachJavaScript() {
        ActivityController<MainActivity> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        String link = "https://samplepaper.reader.example/edition?date=20211021";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // A second intent with no URI is sent as well. The count below allows only one
        // onNewIntent, so this intent must not raise one.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        controller.get().onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        AppHost.idle();

        List<String> events = deviceEvents();
        // Three events come from four actions: one onNewIntent for the link, then onKeyDown and
        // onKeyUp.
        assertEquals(events.toString(), 3, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("onNewIntent {") && events.get(0).contains("url=" + link));
        // 25 is the value of KEYCODE_VOLUME_DOWN, so the key code arrives unchanged.
        assertTrue(events.get(1), events.get(1).startsWith("onKeyDown {") && events.get(1).contains("keyCode=25"));
        assertTrue(events.get(2), events.get(2).startsWith("onKeyUp {"));
        // Keys and intents go to the app's own receiver alone, not to any app that listens.
        for (Intent sent : shadowOf(controller.get().getApplication()).getBroadcastIntents()) {
            assertEquals(sent.getAction(), controller.get().getPackageName(), sent.getPackage());
        }
    }

    @Test
    public void downloadedBundleIsKeptWhileItsFileExists() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        ActivityStarterModule module = AppHost.reactContext(activity).getNativeModule(ActivityStarterModule.class);
        File bundle = File.createTempFile("index", ".bundle", activity.getCacheDir());
        AppHost.JsPromise saved = new AppHost.JsPromise();
        // The bundle is saved under 3.5.02, the same version as appVersionName in the launch
        // props. The await makes sure the save has finished before reading.
        module.saveBundleName(bundle.getPath(), "3.5.02", saved.promise);
        saved.await();

        AppHost.JsPromise read = new AppHost.JsPromise();
        module.getBundleName(read.promise);
        assertEquals(bundle.getPath(), ((ReadableMap) read.await()).getString("bundleName"));

        // getJSBundleFile is protected, so it is reached by reflection. Invoking the base-class
        // Method still runs the app host's override.
        Method getJSBundleFile = ReactNativeHost.class.getDeclaredMethod("getJSBundleFile");
        getJSBundleFile.setAccessible(true);
        ReactNativeHost host = ((MainApplication) activity.getApplication()).getReactNativeHost();
        assertEquals(bundle.getPath(), getJSBundleFile.invoke(host));

        assertTrue(bundle.delete());
        AppHost.JsPromise gone = new AppHost.JsPromise();
        module.getBundleName(gone.promise);
        // Once the file is gone the saved name no longer counts: the module rejects the promise
        // and the host gives null.
        assertEquals("no bundle available", gone.rejection());
        assertNull(getJSBundleFile.invoke(host));

        assertTrue(bundle.createNewFile());
        // With the file back but saved under 3.5.01 rather than the app's 3.5.02, the host still
        // gives null.
        module.saveBundleName(bundle.getPath(), "3.5.01", new AppHost.JsPromise().promise);
        assertNull(getJSBundleFile.invoke(host));
    }

    @Test
    public void restartReloadsTheReactContextThroughTheActivity() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        ReactContext first = AppHost.reactContext(activity);
        AppHost.JsPromise restart = new AppHost.JsPromise();
        first.getNativeModule(ActivityStarterModule.class).restartReactContext(restart.promise);
        restart.await();
        ReactContext second = first;
        // The reload finishes asynchronously, so the context is polled up to 500 times until it is
        // a new object.
        for (int i = 0; i < 500 && second == first; i++) {
            second = AppHost.reactContext(activity);
        }
        assertNotSame(first, second);

        AppHost.JsPromise noListener = new AppHost.JsPromise();
        // A module built on a fresh ReactApplicationContext, rather than the one the app's host
        // made, must settle its promise with an error.
        new ActivityStarterModule(new ReactApplicationContext(activity)).restartReactContext(noListener.promise);
        noListener.await();
        assertNotNull(noListener.error);
    }
}
