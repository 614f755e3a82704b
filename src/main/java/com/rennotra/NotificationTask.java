/*
 * Posts one notification built from a bundle and settles the promise with the outcome. execute
 * first requires a notificationId. It then builds an auto-cancelling notification with the
 * launcher icon and the bundle's title and body on the given channel. It posts the notification
 * under the id's hashCode and resolves with the id string; any exception rejects the promise
 * instead.
 */
package com.rennotra;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Promise;

/**
 * Builds a notification from the bundle that JavaScript sent and posts it under the hashCode of
 * its notificationId, the id that NotificationHelper.removeDeliveredNotification cancels.
 */
public class NotificationTask {

    private final Context context;
    private final NotificationManager notificationManager;
    private final Bundle notification;
    private final Promise promise;

    public NotificationTask(Context context, NotificationManager notificationManager, Bundle notification, Promise promise) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.notification = notification;
        this.promise = promise;
    }

    public void execute() {
        // A null bundle is treated like a missing id, so the promise is rejected with "missing
        // notificationId" rather than the call throwing.
        String notificationId = notification == null ? null : notification.getString("notificationId");
        if (notificationId == null) {
            promise.reject(new Exception("missing notificationId"));
            return;
        }
        try {
            // A missing channelId falls back to the empty string.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notification.getString("channelId", ""))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(notification.getString("title"))
                    .setContentText(notification.getString("body"))
                    .setAutoCancel(true);
            // hashCode turns the string id into the int id the manager needs, so "edition-1" is
            // posted under "edition-1".hashCode(). Two ids with equal hashes replace each other's
            // notification.
            notificationManager.notify(notificationId.hashCode(), builder.build());
            promise.resolve(notificationId);
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
