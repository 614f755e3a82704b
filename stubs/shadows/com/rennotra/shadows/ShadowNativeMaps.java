/*
 * Robolectric shadows standing in for React Native's native engine: a native map keeps what is put
 * in it in Java, so maps such as the launch props can be read and compared.
 */
package com.rennotra.shadows;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;

public class ShadowNativeMaps {

    public static JavaOnlyMap contents(ReadableNativeMap nativeMap) {
        return ((ShadowReadableNativeMap) Shadow.extract(nativeMap)).map;
    }

    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeMap {
        final JavaOnlyMap map = new JavaOnlyMap();

        @Implementation
        protected HashMap<String, Object> getLocalMap() {
            return map.toHashMap();
        }

        @Implementation
        public String toString() {
            return map.toString();
        }
    }

    /**
     * Unlike React Native, whose writable map keeps its values in native memory, each put here
     * goes into the Java map, which getLocalMap copies for reads.
     */
    @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        @Implementation
        public void putNull(String key) {
            map.putNull(key);
        }

        @Implementation
        public void putBoolean(String key, boolean value) {
            map.putBoolean(key, value);
        }

        @Implementation
        public void putDouble(String key, double value) {
            map.putDouble(key, value);
        }

        @Implementation
        public void putInt(String key, int value) {
            map.putInt(key, value);
        }

        @Implementation
        public void putString(String key, String value) {
            map.putString(key, value);
        }

        @Implementation
        public void putMap(String key, ReadableMap value) {
            map.putMap(key, value);
        }

        @Implementation
        public void putArray(String key, ReadableArray value) {
            map.putArray(key, value);
        }
    }
}
