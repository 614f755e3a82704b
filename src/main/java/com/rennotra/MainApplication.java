/*
 * Sets up the application process: it builds the ReactNativeHost, applies app-wide settings at
 * startup and supplies the file provider authority for sharing. The host combines autolinked
 * packages with a fixed manual list. It picks the JS bundle from the path and app version that
 * ActivityStarterModule.saveBundleName stores under the SP_ keys below. onCreate installs
 * MultiDex, forces light mode, applies the UtilsLang language to the resources, allows RTL and
 * initializes SoLoader; in debug builds it also hooks in Flipper by reflection.
 */
package com.rennotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import cl.json.ShareApplication;

import com.chirag.RNMail.RNMail;
import com.lorsavan.UtilsLang;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.facebook.soloader.SoLoader;
import com.github.amarcruz.rntextsize.RNTextSizePackage;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;
import com.krazylabs.OpenAppSettingsPackage;
import com.levelasquez.androidopensettings.AndroidOpenSettingsPackage;
import com.library.utilities.AppUtils;
import com.library.utilities.FileUtils;
import com.lugg.ReactNativeConfig.ReactNativeConfigPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.rnfs.RNFSPackage;
import com.rtmalone.volumecontrol.RNVolumeControlPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import io.github.traviskn.rnuuidgenerator.RNUUIDGeneratorPackage;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;

import net.no_mad.tts.TextToSpeechPackage;

import org.pgsqlite.SQLitePluginPackage;

public class MainApplication extends MultiDexApplication implements ShareApplication, ReactApplication {

    /**
     * Preferences file and keys shared with ActivityStarterModule; renaming any of them leaves
     * values already saved on devices unread.
     */
    public static final String SP_NAME = "sp_main";

    public static final String SP_BUNDLE_NAME = "bundle_name";
    public static final String SP_BUNDLE_APP_VERSION = "bundle_app_version";


    private final ReactNativeHost mReactNativeHost =
            new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    // Developer support is off in every build, so this host never loads the bundle
                    // from a dev server.
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // Packages that cannot be autolinked are added manually here
                    packages.add(new RNVolumeControlPackage());
                    packages.add(new AndroidOpenSettingsPackage());
                    packages.add(new OpenAppSettingsPackage());
                    packages.add(new RNMail());
                    packages.add(new RNUUIDGeneratorPackage());
                    packages.add(new RNTextSizePackage());
                    packages.add(new TextToSpeechPackage());
                    packages.add(new GoogleAnalyticsBridgePackage());
                    packages.add(new RNGestureHandlerPackage());
                    packages.add(new RNFSPackage());
                    packages.add(new ReactNativeConfigPackage());
                    packages.add(new SQLitePluginPackage());
                    packages.add(new VectorIconsPackage());
                    // The app's own package is added last, after the third-party ones.
                    packages.add(new ActivityStarterReactPackage());
                    return packages;
                }

                @Nullable
                @Override
                protected String getJSBundleFile() {
                    SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                    String bundle = sp.getString(SP_BUNDLE_NAME, "");
                    String appVersion = sp.getString(SP_BUNDLE_APP_VERSION, "");
                    // A bundle saved by another app version is discarded
                    if (!BuildConfig.VERSION_NAME.equals(appVersion)) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(SP_BUNDLE_NAME, "");
                        editor.apply();
                        // Returning null makes ReactNativeHost fall back to the bundled asset.
                        // Only the path key is cleared; the stale version stays until
                        // saveBundleName overwrites it. For example, a stored version 1.4 with
                        // VERSION_NAME 1.5 clears the path and loads the asset, and so does an
                        // empty stored version.
                        return null;
                    } else {
                        if (FileUtils.exists(bundle)) {
                            return bundle;
                        }
                        // A matching version whose file no longer exists also uses the superclass
                        // default.
                        return super.getJSBundleFile();
                    }
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {

        if (BuildConfig.DEBUG) {
            // Debug builds install a handler that only prints the stack trace of any uncaught
            // exception.
            Thread.setDefaultUncaughtExceptionHandler(MainApplication::printUncaughtError);
        }

        // Installed before super.onCreate and the rest of the setup below.
        MultiDex.install(this);

        // Turn off DayNight Theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate();

        try {
            // Guarded because WebView setup can throw a RuntimeException, e.g. when no WebView
            // provider is available; the error is printed and startup continues.
            WebView.setWebContentsDebuggingEnabled(AppUtils.isDebug());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // The chosen Locale becomes the JVM default and is applied to the resource configuration;
        // on Android N and later a single-entry LocaleList is set as well, so resources resolve
        // with the same locale.
        Locale locale = UtilsLang.getLanguage();
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.setLocale(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        }

        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        I18nUtil sharedI18nUtilInstance = I18nUtil.getInstance();
        // Allowing RTL lets right-to-left locales mirror the React layout.
        sharedI18nUtilInstance.allowRTL(this, true);

        // SoLoader must be initialized before the React instance loads its native libraries.
        SoLoader.init(this, false);
        if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Runs only in debug builds on API 18 or later.
            MainApplication.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
        }
    }

    // Prints uncaught errors.
    private static void printUncaughtError(Thread t, Throwable e) {
        e.printStackTrace();
    }

    /**
     * Loads Flipper in React Native templates. Call this in the onCreate method with something like
     * initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
     */
    private static void initializeFlipper(
            Context context, ReactInstanceManager reactInstanceManager) {
        try {
            // The class is looked up by name, so builds without it still compile and run; each
            // reflective failure is only printed.
            Class<?> aClass = Class.forName("com.rennotra.ReactNativeFlipper");
            aClass
                    .getMethod("initializeFlipper", Context.class, ReactInstanceManager.class)
                    .invoke(null, context, reactInstanceManager);
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getFileProviderAuthority() {
        // Authority requested through ShareApplication when sharing files; it has to equal the
        // authority of the app's FileProvider.
        return "com.aim_samplepaper_app.android.prod.provider";
    }
}
