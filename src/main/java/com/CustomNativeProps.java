/*
 * Applies a map of settings to a native view group when run as a UI block. The constructor stores
 * the argument map and a promise, and execute later validates the map, looks up the view by its
 * numeric "tag" entry, applies each recognized key, and settles the promise. Every failing check
 * rejects and returns at once. The only property handled is "descendantFocusability", and a
 * completed pass resolves with an empty map.
 */
package com;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;

/**
 * UIBlock that applies custom native props to the view with the given tag,
 * args are provided in the constructor
 */
public class CustomNativeProps implements UIBlock {
    /**
     * Holds both the target "tag" and the property entries, and is read only when execute runs,
     * not at construction.
     */
    private ReadableMap map;
    private Promise promise;

    public CustomNativeProps(ReadableMap args, Promise promise) {
        this.map = args;
        this.promise = promise;
    }

    /**
     * The checks run in a fixed order: null map, then missing tag, then non-numeric tag. The first
     * one that fails decides the rejection message.
     */
    @Override
    public void execute(final NativeViewHierarchyManager nativeViewHierarchyManager) {
        //check args
        if (map == null) {
            promise.reject(new Throwable("missing map"));
            return;
        }
        else if (!map.hasKey("tag")) {
            promise.reject(new Throwable("missing tag id"));
            return;
        }
        else if (map.getType("tag") != ReadableType.Number) {
            promise.reject(new Throwable("tag id must be integer"));
            return;
        }

        //extract tag
        int tag = map.getInt("tag");
        // resolveView can throw IllegalViewOperationException for an unknown tag, and the catch
        // turns that into a rejection. The null check covers a lookup that returns nothing.
        try {
            //find according view
            View view = nativeViewHierarchyManager.resolveView(tag);
            if (view == null) {
                promise.reject(new Throwable("view not found"));
                return;
            }
            else if (!(view instanceof ViewGroup)) {
                // Descendant focusability exists only on ViewGroup, so a plain view is rejected
                // before any key is applied.
                promise.reject(new Throwable("view is not a view group"));
                return;
            }

            //apply property changes
            ReadableMapKeySetIterator iter = map.keySetIterator();
            // Every key is visited, including "tag" itself. Keys without a case fall through the
            // switch and are ignored.
            while (iter.hasNextKey()) {
                String key = iter.nextKey();
                switch (key) {
                    case "descendantFocusability":
                        // A non-string or null value is ignored, and an unknown string such as
                        // "none" also leaves focusability unchanged. The promise still resolves in
                        // those cases.
                        if (map.getType(key) == ReadableType.String && map.getString(key) != null) {
                            switch (map.getString(key)) {
                                case "beforeDescendants":
                                    ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                                    break;
                                case "afterDescendants":
                                    ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                    break;
                                case "blockDescendants":
                                    ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                                    break;
                            }
                        }
                        break;
                }
            }
            // Resolves even when no property key was present, so a map of only {tag: 5} resolves
            // with an empty map once view 5 is a ViewGroup.
            promise.resolve(Arguments.createMap());
        }
        catch (IllegalViewOperationException err) {
            promise.reject(err);
        }
    }
}
