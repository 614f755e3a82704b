package com.facebook.react;

import com.amazon.library.AmazonLibraryPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

import cl.json.RNSharePackage;

/**
 * What React Native's autolinking lists: the core package and each linked library that
 * MainApplication does not add by hand.
 */
public class PackageList {

    /**
     * The host is not used, so every host gets the same packages.
     */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /**
     * Builds a new mutable list on each call, so a caller may add its own packages to it.
     */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new RNSharePackage(),
                new AmazonLibraryPackage()));
    }
}
