/*
 * Stand-in for Amazon Device Messaging's receiver: it hands the service's REGISTRATION and
 * RECEIVE intents to the app's handler service.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    private final Class<? extends ADMMessageHandlerBase> handler;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, handler));
    }
}
