/*
 * Creates notification channels and posts or cancels notifications for ActivityStarterModule,
 * settling or passing on each JS promise it is handed. setupChannel validates a configuration map
 * and creates a channel only when none exists with that id. displayNotification converts the map
 * to a Bundle and executes a NotificationTask that receives it together with the shared
 * NotificationManager and the promise. removeDeliveredNotification cancels by the hash of a string
 * id.
 */
package com.rennotra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

public class NotificationHelper {

    //==============================================================================================================================
//  Members
//==============================================================================================================================
    private final NotificationManager notificationManager;
    /**
     * Kept only to pass on to each NotificationTask that displayNotification builds.
     */
    private ReactApplicationContext context;


    public NotificationHelper(ReactApplicationContext reactContext) {
        this.notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = reactContext;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void setupChannel(@Nullable ReadableMap configuration, final Promise promise) {
        Log.d(TAG, "setup channel...");
        // A null map, or one without id, is rejected before any channel work.
        if (configuration == null) {
            Log.d(TAG, "config is null");
            promise.reject(new Exception("configuration mustn't be empty"));
            return;
        }

        if (!configuration.hasKey("id")) {
            Log.d(TAG, "missing channel id");
            promise.reject(new Exception("missing id"));
            return;
        }

        String id = configuration.getString("id");
        String name = configuration.getString("name");
        String description = configuration.getString("description");
        // Defaults to IMPORTANCE_DEFAULT when the map has no importance key.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if (configuration.hasKey("importance"))
            importance = configuration.getInt("importance");

        Log.d(TAG, "channel id: " + id);
        Log.d(TAG, "channel name: " + name);
        Log.d(TAG, "channel description: " + description);
        Log.d(TAG, "channel importance: " + importance);

        NotificationChannel channel = notificationManager.getNotificationChannel(id);
        // An existing channel with this id is not updated from the map; the call still resolves,
        // with an already exists message.
        if (channel == null) {
            try {
                channel = new NotificationChannel(id, name, importance);
                channel.enableLights(true);
                channel.setShowBadge(true);
                // Vibration is on for IMPORTANCE_LOW (2) and above, e.g. 3 turns it on, while
                // IMPORTANCE_MIN (1) or IMPORTANCE_NONE (0) turns it off.
                if (importance >= NotificationManager.IMPORTANCE_LOW) channel.enableVibration(true);
                else channel.enableVibration(false);
                channel.setDescription(description);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
                promise.resolve("created: " + id);
                Log.d(TAG, "channel created");
            } catch (Exception e) {
                promise.reject(e);
            }
        } else {
            Log.d(TAG, "channel already exists");
            promise.resolve(id + " already exists");
        }
    }

    public void removeDeliveredNotification(String notificationId, final Promise promise) {
        try {
            Log.d(TAG, "remove notification id: " + notificationId);
            // The string id becomes the int id NotificationManager needs through String.hashCode,
            // so this only cancels a notification posted under that same hash; a null id throws
            // and the promise is rejected.
            notificationManager.cancel(notificationId.hashCode());
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    public void displayNotification(ReadableMap notification, Promise promise) {
        if (notification != null) {
            Log.d(TAG, "display notification: " + notification.toString());
        }
        // This method does not settle the promise itself; it is handed to NotificationTask along
        // with the converted Bundle.
        new NotificationTask(context, notificationManager, Arguments.toBundle(notification), promise).execute();
    }

    private static final String TAG = "Notification";

}
