/*
 * Tests the AmazonMessaging native module end to end. It covers registration and its token,
 * messages while the app is running, background messages that start a headless JavaScript task,
 * and notifications that start or reopen the app. Robolectric only records the services that the
 * messaging receiver starts, so each one is run here with Robolectric's service controller. What
 * reaches JavaScript is read from the calls ShadowCatalystInstanceImpl records, in forms such as
 * "RCTDeviceEventEmitter.emit[ADM_MESSAGE, {title=…}]".
 */
package com.amazon.library.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;

import com.amazon.library.AmazonMessagingModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.rennotra.AppHost;
import com.rennotra.AppHost.JsPromise;
import com.rennotra.MainActivity;
import com.rennotra.shadows.ShadowCatalystInstanceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AmazonMessagingTest {

    /**
     * The action the tests broadcast to the app's own package, with the message fields as extras.
     */
    private static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    private static AmazonMessagingModule messaging(MainActivity activity) {
        return (AmazonMessagingModule) AppHost.reactContext(activity).getCatalystInstance().getNativeModule("AmazonMessaging");
    }

    /** Runs the service that the messaging receiver started, as Android would. */
    private static void runHandler() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        Robolectric.buildService(ADMMessageHandler.class, intent).create().startCommand(0, 1);
        // The event can reach JavaScript after the service returns. The loop therefore idles up to
        // 100 rounds, stopping as soon as any recorded call mentions "ADM_".
        for (int i = 0; i < 100 && !ShadowCatalystInstanceImpl.calls.toString().contains("ADM_"); i++) {
            AppHost.idle();
        }
    }

    private static String lastEvent() {
        // The latest recorded bridge call, as a string. Tests reset the record first when the last
        // call must come from one particular step.
        return String.valueOf(ShadowCatalystInstanceImpl.calls.get(ShadowCatalystInstanceImpl.calls.size() - 1));
    }

    @Test
    public void registrationGivesATokenAndMessagesBecomeEvents() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        AmazonMessagingModule messaging = messaging(activity);
        JsPromise noToken = new JsPromise();
        messaging.getToken(noToken.promise);
        // Before registering, getToken rejects with "not registered".
        assertEquals("not registered", noToken.rejection());

        JsPromise register = new JsPromise();
        messaging.register(register.promise);
        // Once register settles, idling lets the receiver start the handler service. runHandler
        // then runs that service, which delivers the token.
        register.await();
        AppHost.idle();
        runHandler();
        JsPromise token = new JsPromise();
        messaging.getToken(token.promise);
        String id = ((ReadableMap) token.await()).getString("token");
        assertNotNull(id);
        assertEquals("RCTDeviceEventEmitter.emit[ADM_TOKEN, " + id + "]", lastEvent());

        // Clearing the record makes the message event the last recorded call.
        ShadowCatalystInstanceImpl.reset();
        activity.sendBroadcast(new Intent(RECEIVE).setPackage(activity.getPackageName()).putExtra("title", "New edition"));
        AppHost.idle();
        runHandler();
        // The broadcast's extras reach JavaScript as a map, so the title extra becomes {title=New
        // edition}.
        assertEquals("RCTDeviceEventEmitter.emit[ADM_MESSAGE, {title=New edition}]", lastEvent());
    }

    @Test
    public void backgroundMessageStartsTheHeadlessTask() {
        ActivityController<MainActivity> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // The activity is paused and stopped, and the process list is emptied, so the app looks as
        // if it is in the background. In that state the handler starts a background service
        // instead of emitting an event.
        controller.pause().stop();
        shadowOf(controller.get().getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        controller.get().sendBroadcast(new Intent(RECEIVE).setPackage(controller.get().getPackageName()).putExtra("title", "Later"));
        AppHost.idle();
        Robolectric.buildService(ADMMessageHandler.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        AppHost.idle();

        // The handler's started service is checked by class name before it is run.
        Intent background = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ADMBackgroundMessagingService.class.getName(), background.getComponent().getClassName());
        Robolectric.buildService(ADMBackgroundMessagingService.class, background).create().startCommand(0, 1);
        AppHost.idle();
        // The headless task receives the message extras as its data. The full record appears as
        // the assertion message if the call is absent.
        assertTrue(ShadowCatalystInstanceImpl.calls.toString(),
                ShadowCatalystInstanceImpl.calls.toString().contains("AppRegistry.startHeadlessTask[1, ADMBackgroundMessage, {title=Later}]"));
    }

    @Test
    public void notificationThatStartedTheApp() {
        // The message_id extra marks the launch as coming from a notification, and
        // getInitialNotification resolves with the intent's extras.
        Intent opened = new Intent(Intent.ACTION_MAIN).putExtra("message_id", "m-1").putExtra("title", "Today");
        JsPromise initial = new JsPromise();
        messaging(AppHost.launch(opened).get()).getInitialNotification(initial.promise);
        assertEquals("m-1", ((ReadableMap) initial.await()).getString("message_id"));
    }

    @Test
    public void notificationThatOpensTheRunningApp() {
        ActivityController<MainActivity> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN).putExtra("title", "Today"));
        JsPromise notPush = new JsPromise();
        messaging(controller.get()).getInitialNotification(notPush.promise);
        // Without message_id, the launch intent isn't taken as a notification and the promise is
        // rejected.
        assertEquals("no message id found", notPush.rejection());

        // A new intent delivered to the running activity emits ADM_OPENED with that intent's
        // extras.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("message_id", "m-2"));
        AppHost.idle();
        assertEquals("RCTDeviceEventEmitter.emit[ADM_OPENED, {message_id=m-2}]", lastEvent());
    }
}
