/*
 * Tests ActivityStarterModule on an app launched fresh before each test. It covers globals and
 * Kindle detection, setCustomNativeProps on views created the way JavaScript creates them, action
 * mode tracking through MainActivity, drawables as Base64 PNG, asset copying, and notification
 * channels and notifications. Calls pass an AppHost.JsPromise and wait on it. Calls that touch
 * views go through AppHost.fromJs, which runs them on the native modules thread and then completes
 * a UI batch. Native graphics mode lets drawables be rendered to real PNG bytes.
 */
package com.rennotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.util.Base64;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.library.utilities.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityStarterTest {

    private MainActivity activity;
    private ReactContext context;
    private ActivityStarterModule module;

    @Before
    public void startApp() {
        activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        context = AppHost.reactContext(activity);
        module = context.getNativeModule(ActivityStarterModule.class);
    }

    @Test
    public void globalsAndKindle() {
        AppHost.JsPromise globals = new AppHost.JsPromise();
        module.initializeGlobals(globals.promise);
        ReadableMap props = (ReadableMap) globals.await();
        assertEquals("aim_sampletown_rn_3502", props.getString("pSetup"));
        // Robolectric's default display reports 160 dpi, and the module passes it on as a number.
        assertEquals(160, props.getDouble("densityDPI"), 0);

        // The stand-in for Amazon Device Messaging makes this a Kindle.
        AppHost.JsPromise kindle = new AppHost.JsPromise();
        module.isKindle(kindle.promise);
        assertEquals("Is kindle", kindle.await());
    }

    /**
     * Puts the tag into the props first, so the module finds it under "tag".
     */
    private String setProps(int tag, JavaOnlyMap props) {
        props.putInt("tag", tag);
        return setProps(props);
    }

    /**
     * Returns the rejection message, or null when the promise was resolved.
     */
    private String setProps(JavaOnlyMap props) {
        AppHost.JsPromise promise = new AppHost.JsPromise();
        AppHost.fromJs(context, () -> module.setCustomNativeProps(props, promise.promise));
        return promise.rejection();
    }

    @Test
    public void customNativePropsSetFocusabilityOnAViewGroup() {
        UIManagerModule uiManager = context.getNativeModule(UIManagerModule.class);
        int rootTag = AppHost.rootTag(activity);
        AppHost.fromJs(context, () -> {
            // Creates a plain view with tag 3 and a rule box with tag 5 under the root, then
            // attaches both in the same batch so they exist before any props are set.
            uiManager.createView(3, "RCTView", rootTag, JavaOnlyMap.of("nativeID", "page"));
            uiManager.createView(5, "RCTHrBox", rootTag, new JavaOnlyMap());
            uiManager.setChildren(rootTag, JavaOnlyArray.of(3, 5));
        });

        // Tag 3 is a view group, so "blockDescendants" is applied as FOCUS_BLOCK_DESCENDANTS.
        assertNull(setProps(3, JavaOnlyMap.of("descendantFocusability", "blockDescendants")));
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, ((ViewGroup) activity.findViewById(3)).getDescendantFocusability());

        // The messages follow the checks the module makes. A missing tag and a tag given as the
        // string "3" are each rejected. Tag 5 is the rule box, which is not a view group. Tag 7
        // has no view, and only some rejection is expected for it.
        assertEquals("missing tag id", setProps(JavaOnlyMap.of("descendantFocusability", "afterDescendants")));
        assertEquals("tag id must be integer", setProps(JavaOnlyMap.of("tag", "3")));
        assertEquals("view is not a view group", setProps(5, new JavaOnlyMap()));
        assertNotNull(setProps(7, new JavaOnlyMap()));
    }

    @Test
    public void actionModeIsVisibleWhileTheActivityShowsIt() {
        // Starting an action mode on the decor view calls the activity's onActionModeStarted,
        // which sets the flag the module reports under "result".
        ActionMode mode = activity.getWindow().getDecorView().startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
        AppHost.JsPromise shown = new AppHost.JsPromise();
        module.isActionModeVisible(shown.promise);
        assertTrue(((ReadableMap) shown.await()).getBoolean("result"));

        // Finishing the mode calls onActionModeFinished, which clears the flag.
        mode.finish();
        AppHost.JsPromise finished = new AppHost.JsPromise();
        module.isActionModeVisible(finished.promise);
        assertFalse(((ReadableMap) finished.await()).getBoolean("result"));
    }

    @Test
    public void drawableAsBase64Png() throws Exception {
        AppHost.JsPromise icon = new AppHost.JsPromise();
        module.getBase64FromRes("ic_launcher", icon.promise);
        byte[] png = Base64.decode((String) icon.await(), Base64.NO_WRAP);
        // Every PNG begins with 0x89 followed by "PNG". Matching those four bytes shows the module
        // encodes the drawable as PNG in unwrapped Base64.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));

        AppHost.JsPromise unknown = new AppHost.JsPromise();
        // An unknown drawable name rejects rather than resolving with an empty string.
        module.getBase64FromRes("no_such_drawable", unknown.promise);
        unknown.await();
        assertNotNull(unknown.error);
    }

    @Test
    public void assetsAreCopiedOnce() throws Exception {
        File destination = activity.getFilesDir();
        AppHost.JsPromise copy = new AppHost.JsPromise();
        module.assetsCopy("fonts", destination.getPath(), copy.promise);
        assertEquals("done", copy.await());
        File font = new File(destination, "fonts/Ionicons.ttf");
        assertArrayEquals(activity.getAssets().open("fonts/Ionicons.ttf").readAllBytes(), Files.readAllBytes(font.toPath()));

        // The copied font is deleted but the fonts folder stays. The second call still resolves
        // "done" and doesn't restore the file, so the copy is skipped while that folder exists.
        assertTrue(font.delete());
        AppHost.JsPromise again = new AppHost.JsPromise();
        module.assetsCopy("fonts", destination.getPath(), again.promise);
        assertEquals("done", again.await());
        assertFalse(font.exists());

        // What a failed copy leaves is deleted whole, so the next call copies again.
        assertTrue(FileUtils.deleteFolder(new File(destination, "fonts").getPath()));
        AppHost.JsPromise retry = new AppHost.JsPromise();
        module.assetsCopy("fonts", destination.getPath(), retry.promise);
        assertEquals("done", retry.await());
        assertTrue(font.exists());
    }

    @Test
    public void notificationsAreShownAndRemoved() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        AppHost.JsPromise channel = new AppHost.JsPromise();
        // A new channel resolves "created: " plus its id. An existing id resolves "<id> already
        // exists", and a map with no id is rejected.
        module.setupChannel(JavaOnlyMap.of("id", "news", "name", "News", "description", "Editions"), channel.promise);
        assertEquals("created: news", channel.await());
        assertEquals("News", manager.getNotificationChannel("news").getName());
        AppHost.JsPromise existing = new AppHost.JsPromise();
        module.setupChannel(JavaOnlyMap.of("id", "news", "name", "Other"), existing.promise);
        assertEquals("news already exists", existing.await());
        AppHost.JsPromise noId = new AppHost.JsPromise();
        module.setupChannel(JavaOnlyMap.of("name", "News"), noId.promise);
        assertEquals("missing id", noId.rejection());

        AppHost.JsPromise shown = new AppHost.JsPromise();
        // The notification is looked up under the hashCode of its notificationId, which is the id
        // it is posted under.
        module.displayNotification(JavaOnlyMap.of("notificationId", "edition-1", "channelId", "news",
                "title", "Today's edition", "body", "Ready to read"), shown.promise);
        shown.await();
        android.app.Notification notification = shadowOf(manager).getNotification("edition-1".hashCode());
        assertEquals("Today's edition", shadowOf(notification).getContentTitle().toString());
        assertEquals("news", notification.getChannelId());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());

        AppHost.JsPromise noNotificationId = new AppHost.JsPromise();
        // Without a notificationId, the promise is rejected before anything is posted.
        module.displayNotification(JavaOnlyMap.of("title", "No id"), noNotificationId.promise);
        assertEquals("missing notificationId", noNotificationId.rejection());

        AppHost.JsPromise removed = new AppHost.JsPromise();
        // Removal uses the same hashCode, so afterwards the manager holds nothing under that id.
        module.removeDeliveredNotification("edition-1", removed.promise);
        removed.await();
        assertNull(shadowOf(manager).getNotification("edition-1".hashCode()));
    }
}
