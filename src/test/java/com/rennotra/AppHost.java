package com.rennotra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.UIManagerModule;
import com.rennotra.shadows.ShadowCatalystInstanceImpl;
import com.zentedor.pdfbox.PDFiumManager;
import com.rennotra.shadows.ShadowNativeMaps;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** Starts the app as Android does and calls it as JavaScript does. */
public final class AppHost {

    /** Launches MainActivity (MainApplication first) and waits until React Native runs the app. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // React Native's frame callback posts itself again every frame.
        ShadowChoreographer.setPaused(true);
        // React Native's Choreographer and PDFiumManager keep the first app's objects in statics;
        // each test has its own app.
        ReflectionHelpers.setStaticField(ReactChoreographer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PDFiumManager.class, "instance", null);
        // Drops calls recorded by earlier launches so each test sees only its own.
        ShadowCatalystInstanceImpl.reset();
        // setup drives the activity through create, start and resume; the wait for the React
        // context follows.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        reactContext(controller.get());
        return controller;
    }

    public static ReactContext reactContext(MainActivity activity) {
        ReactContext context = null;
        // Up to 500 idle rounds of about 50 ms real each, about 25 s in all. On timeout it returns
        // null rather than failing.
        for (int i = 0; i < 500 && context == null; i++) {
            idle();
            context = ((MainApplication) activity.getApplication()).getReactNativeHost()
                    .getReactInstanceManager().getCurrentReactContext();
        }
        // 100 ms more of looper time lets work posted once the context exists, such as
        // runApplication, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return context;
    }

    /** The tag of the root view that JavaScript adds its views to. */
    public static int rootTag(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ReactRootView) content.getChildAt(0)).getRootViewTag();
    }

    /** Runs the calls on the native modules thread, where JavaScript's calls arrive, as one batch. */
    public static void fromJs(ReactContext context, Runnable calls) {
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        // Catches Throwable so an assertion error on that thread reaches the caller through join.
        context.runOnNativeModulesQueueThread(() -> {
            try {
                calls.run();
                // Ends the batch as JavaScript would, so UIManager dispatches the queued view
                // operations.
                context.getNativeModule(UIManagerModule.class).onBatchComplete();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        // join rethrows a failure wrapped in CompletionException.
        done.join();
        idle();
    }

    /** Runs the main looper and its frames, giving React Native's own threads time to post to it. */
    public static void idle() {
        // One call advances the main looper 5 × 20 = 100 ms and sleeps 5 × 10 = 50 ms real, giving
        // other threads time to post.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A promise as JavaScript would hold it: resolved value, or the rejection's code and message. */
    public static final class JsPromise {
        public Object value;
        public Map<String, Object> error;
        private boolean settled;
        /**
         * Resolve keeps the first argument, or null when none. Reject turns the first argument, a
         * native map, into a plain map with keys such as code, message and userInfo.
         */
        public final PromiseImpl promise = new PromiseImpl(
                args -> settle(args.length > 0 ? args[0] : null, null),
                args -> settle(null, ShadowNativeMaps.contents((WritableNativeMap) args[0]).toHashMap()));

        /**
         * Synchronized because React threads may settle the promise while the test thread polls.
         */
        private synchronized void settle(Object value, Map<String, Object> error) {
            this.value = value;
            this.error = error;
            settled = true;
        }

        /** Waits until the promise settles; returns the resolved value. */
        public Object await() {
            // Up to 1000 idle rounds, about 50 s real, before failing.
            for (int i = 0; i < 1000 && !isSettled(); i++) {
                idle();
            }
            if (!isSettled()) {
                throw new AssertionError("promise never settled");
            }
            return value;
        }

        public String rejection() {
            await();
            // Null when the promise resolved.
            return error == null ? null : (String) error.get("message");
        }

        private synchronized boolean isSettled() {
            return settled;
        }
    }
}
