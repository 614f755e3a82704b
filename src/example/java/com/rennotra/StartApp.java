/*
 * Launches the app under Robolectric from a plain Java entry point and prints what the app handed
 * to JavaScript at start. main runs the single test, start, through JUnit and turns its outcome
 * into the process exit code. start builds the launch intent from system properties and launches
 * MainActivity through AppHost. It then reads three things: the recorded bridge calls, the native
 * modules of the running React context, and the view managers the instance manager creates for
 * that context.
 */
package com.rennotra;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ViewManager;
import com.rennotra.shadows.ShadowCatalystInstanceImpl;
import com.rennotra.shadows.ShadowCatalystInstanceImpl.JsCall;
import com.rennotra.shadows.ShadowNativeMaps;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * Starts the app under Robolectric, its host here, as Android launches it: with the deep link in
 * -Dlink, or the extras in -Dextras=key=value,key=value. Prints what JavaScript is handed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        // Each failure is printed with its stack trace before exiting. The exit code is 0 only
        // when the run passed, and 1 otherwise.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String link = System.getProperty("link", "");
        // With no -Dlink the intent is a plain ACTION_MAIN launch; otherwise it is ACTION_VIEW
        // with the parsed link as its data.
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Each comma-separated entry is split at its first '=', so "a=b=c" gives extra "a" with
        // the value "b=c". Entries with no '=', or starting with it (index 0), are skipped, so an
        // empty -Dextras adds nothing.
        for (String extra : System.getProperty("extras", "").split(",")) {
            int equals = extra.indexOf('=');
            if (equals > 0) {
                intent.putExtra(extra.substring(0, equals), extra.substring(equals + 1));
            }
        }
        MainActivity activity = AppHost.launch(intent).get();
        ReactContext context = AppHost.reactContext(activity);

        // Only runApplication calls are printed: the first argument is the app key and the second
        // a native map of initial props, rendered through ShadowNativeMaps.contents.
        for (JsCall call : ShadowCatalystInstanceImpl.calls) {
            if (call.method.equals("runApplication")) {
                System.out.println("AppRegistry.runApplication(" + call.args.get(0) + ", "
                        + ShadowNativeMaps.contents((WritableNativeMap) call.args.get(1)) + ")");
            }
        }
        // A TreeSet sorts the names and drops duplicates, so the printed list is the same on every
        // run.
        TreeSet<String> modules = new TreeSet<>();
        for (NativeModule module : context.getCatalystInstance().getNativeModules()) {
            modules.add(module.getName());
        }
        System.out.println("native modules: " + modules);
        TreeSet<String> viewManagers = new TreeSet<>();
        for (ViewManager viewManager : ((MainApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getOrCreateViewManagers((ReactApplicationContext) context)) {
            viewManagers.add(viewManager.getName());
        }
        System.out.println("view managers: " + viewManagers);
    }
}
