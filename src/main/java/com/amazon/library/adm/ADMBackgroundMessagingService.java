/*
 * Hands an ADM message, stored under ADMMessageHandler.MESSAGE, to React Native's headless JS
 * service as task data while the app is in the background.
 */
package com.amazon.library.adm;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class ADMBackgroundMessagingService extends HeadlessJsTaskService {

    @Override
    @Nullable
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            WritableMap message = Utils.parseMessage(intent.getBundleExtra(ADMMessageHandler.MESSAGE));

            // Timeout is 60000 ms; false keeps the task from running while the app is in the
            // foreground.
            return new HeadlessJsTaskConfig(
                    "ADMBackgroundMessage",
                    message,
                    60000,
                    false);
        }
        // Null when the intent or its extras are missing, so no task is started.
        return null;
    }
}
