/*
 * Stand-in for Amazon Device Messaging's client, which only Amazon devices carry: it plays the
 * device's messaging service for this app. Registration issues a new id, keeps it, and delivers it
 * as the service does, by a REGISTRATION intent to the app's ADMMessageReceiver.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {

    private static final String PREFERENCES = "adm_stand_in";
    private static final String REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        return true;
    }

    public void startRegister() {
        // Unlike the real service, the id is a random UUID issued at once.
        String registrationId = UUID.randomUUID().toString();
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(REGISTRATION_ID, registrationId).apply();
        Intent intent = new Intent(ADMMessageReceiver.REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    public String getRegistrationId() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, null);
    }
}
