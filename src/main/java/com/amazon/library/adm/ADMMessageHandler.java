/*
 * Receives ADM push events and routes them by app state. A message goes out as a local broadcast
 * when the app is in the foreground; otherwise it goes to ADMBackgroundMessagingService as a
 * headless JS task. A new registration ID is broadcast locally as a token. The MESSAGE and TOKEN
 * keys and the two event actions are the contract with any local receivers.
 */
package com.amazon.library.adm;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.facebook.react.HeadlessJsTaskService;

public class ADMMessageHandler extends ADMMessageHandlerBase {

  private static final String TAG = "ADMMessageHandler";

  public static final String MESSAGE = "message";
  public static final String TOKEN = "token";

  public static final String ADM_MESSAGE_EVENT = "adm-message";
  public static final String ADM_NEW_TOKEN_EVENT = "adm-token";


  public ADMMessageHandler() {
    super("AdmMessageHandler");
  }

  /**
   * Binds the ADM broadcast receiver to this handler class, so incoming ADM intents are delivered
   * to it.
   */
  public static class MessageAlertReceiver extends ADMMessageReceiver {
    public MessageAlertReceiver() {
      super(ADMMessageHandler.class);
    }
  }

  /**
   * Broadcasts the message locally when the app is in foreground,
   * otherwise hands it to the headless background service.
   */
  @Override
  protected void onMessage(Intent intent) {
    Log.d(TAG, "onMessageReceived event received");

    // The whole extras bundle is forwarded unchanged under the MESSAGE key.
    Bundle message = intent.getExtras();

    if (Utils.isAppInForeground(getApplicationContext())) {
      Intent intentMessage = new Intent(ADM_MESSAGE_EVENT);
      intentMessage.putExtra(MESSAGE, message);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intentMessage);
    } else {
      try {
        Intent intentService = new Intent(getApplicationContext(), ADMBackgroundMessagingService.class);
        intentService.putExtra(MESSAGE, message);

        // startService throws IllegalStateException when the system forbids starting a service
        // from the background; the message is then only logged and dropped.
        ComponentName componentName = getApplicationContext().startService(intentService);

        if (componentName != null) {
          // The wake lock is taken only if the service actually started, and it keeps the device
          // awake until the headless task runs.
          HeadlessJsTaskService.acquireWakeLockNow(getApplicationContext());
        }
      } catch (IllegalStateException ex) {
        Log.e(TAG, "Background messages will only work if the message priority is set to 'high'", ex);
      }
    }
  }

  @Override
  protected void onRegistered(String newRegistrationId) {
    Log.d(TAG, "onRegistered: " + newRegistrationId);

    // Only receivers registered with LocalBroadcastManager in this process get the token; if none
    // is registered, it is lost.
    Intent intent = new Intent(ADM_NEW_TOKEN_EVENT);
    intent.putExtra(TOKEN, newRegistrationId);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  protected void onRegistrationError(String error) {
    Log.d(TAG, "registration error -> " + error);
  }

  @Override
  protected void onUnregistered(String registrationId) {
    Log.d(TAG, "unregisterd -> " + registrationId);
  }
}
