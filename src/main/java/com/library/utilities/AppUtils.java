/*
 * Supplies fixed app settings: a debug flag that is always false, a hard-coded application id, a
 * device check, and a Bundle of start-up properties that combines these literals with the screen
 * density from Utils.
 */
package com.library.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class AppUtils {

    public static boolean isDebug(){
        return false;
    }

    /***
     *  return true if is KINDLE
     *
     *  ***/
    public static boolean isKindle() {
        // The Build manufacturer and model strings are checked first; the class lookup below runs
        // only when none of these matches.
        boolean isKindle = Build.MANUFACTURER.contains("Amazon")
                || (Build.MODEL.contains("Kindle") && Build.MODEL.contains("Fire"))
                || Build.MODEL.startsWith("KF");
        if (!isKindle) {
            // Looking up a class by name detects the device family when the Build strings do not;
            // LinkageError is caught as well, because the class may be found but fail to load, and
            // either failure gives false.
            try {
                Class.forName("com.amazon.device.messaging.ADM");
                isKindle = true;
            } catch (ClassNotFoundException e) {
                isKindle = false;
            } catch (LinkageError e) {
                isKindle = false;
            }
        }

        return isKindle;
    }

    public static String getApplicationId(){
        return "com.aim_sampletown_app.android.prod";
    }

    /**
     * A new Bundle is built on every call; most values are literals and several keys carry empty
     * strings.
     */
    public static Bundle initBaseAppProps(Context context){
        Bundle appProps = new Bundle();
        appProps.putString("pSetup", "aim_sampletown_rn_3502");
        appProps.putString("machine", "https://sampletown-tx-app.example");
        appProps.putString("language", "en");
        appProps.putString("splashBgColor", "#FFFFFF");
        appProps.putString("loadingColor", "#000000");
        appProps.putString("androidVersionName", "");
        appProps.putString("appName", "MySampleTown.example");
        appProps.putString("appVersionName", "3.5.02");
        appProps.putString("appVersionCode", "2021102046");
        appProps.putString("amazonIapDeveloperSecret", "");
        appProps.putString("iosIapSharedSecret", "");
        appProps.putString("androidAppId", "com.aim_sampletown_app.android.prod");
        appProps.putString("pushService", "firebase");
        appProps.putString("pushChannel", "PUSH_NOTIFICATION_TECNAVIA_CHANNEL");
        appProps.putString("pushChannelSilent", "PUSH_NOTIFICATION_TECNAVIA_SILENT_CHANNEL");
        appProps.putString("oneSignalAppId", "");
        appProps.putBoolean("isTecnaviaHelperApp", false);
        // debugMode mirrors isDebug(), so it is always false; densityDPI and isKindle are the only
        // values read from the device, and isKindle may run its class lookup on each call.
        appProps.putBoolean("debugMode", isDebug());
        appProps.putDouble("densityDPI", Utils.getDensityDpi(context));
        appProps.putBoolean("isKindle",isKindle());


        return appProps;
    }
}
