/*
 * Robolectric shadows standing in for React Native's native libraries, which do not exist on the
 * JVM: every load succeeds, and the native methods of instrumented classes do nothing.
 */
package com.rennotra.shadows;

import android.content.Context;

import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.yoga.YogaNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ShadowNativeLibraries {

    @Implements(value = SoLoader.class, isInAndroidSdk = false)
    public static class ShadowSoLoader {
        @Implementation
        public static void init(Context context, boolean exoPackage) {
        }

        @Implementation
        public static void init(Context context, int flags) {
        }

        @Implementation
        public static boolean loadLibrary(String name) {
            return true;
        }

        @Implementation
        public static boolean loadLibrary(String name, int flags) {
            return true;
        }
    }

    @Implements(value = NativeLoader.class, isInAndroidSdk = false)
    public static class ShadowNativeLoader {
        @Implementation
        public static boolean loadLibrary(String name) {
            return true;
        }

        @Implementation
        public static boolean loadLibrary(String name, int flags) {
            return true;
        }
    }

    /** Yoga refuses a node or config whose native handle is 0. */
    @Implements(value = YogaNative.class, isInAndroidSdk = false)
    public static class ShadowYogaNative {
        /**
         * Every node and config share handle 1, whereas Yoga gives each its own native pointer.
         */
        @Implementation
        protected static long jni_YGConfigNewJNI() {
            return 1;
        }

        @Implementation
        protected static long jni_YGNodeNewJNI() {
            return 1;
        }

        @Implementation
        protected static long jni_YGNodeNewWithConfigJNI(long config) {
            return 1;
        }
    }
}
