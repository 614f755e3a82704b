/*
 * Robolectric tests, run with native graphics so that drawing produces real pixels. Each test
 * launches the app, builds views through UIManagerModule as JavaScript would, and checks what the
 * app's native views and ActivityStarterModule produce. pdf and png write small files whose
 * coloured areas the assertions rely on. The tests cover PDF and image region boxes, a PngView
 * drawn by its parent, a captured JPEG page and its sharing by content URI, and Glide's HTTP
 * client at SDK level 25.
 */
package com.zentedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.rennotra.ActivityStarterModule;
import com.rennotra.AppHost;
import com.rennotra.MainActivity;
import com.rennotra.shadows.ShadowCatalystInstanceImpl;
import com.zentedor.png.PngView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import cl.json.RNShareModule;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * These fields are set afresh for each test by startApp. rootTag is the tag of the activity's
     * React root view, under which the tests attach their views.
     */
    private MainActivity activity;
    private ReactContext context;
    private UIManagerModule uiManager;
    private int rootTag;

    @Before
    public void startApp() {
        activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        context = AppHost.reactContext(activity);
        uiManager = context.getNativeModule(UIManagerModule.class);
        rootTag = AppHost.rootTag(activity);
    }

    /** A page of 200 x 200 points with a red square of 50 points whose top left corner is at 50, 100. */
    private String pdf() throws Exception {
        File file = File.createTempFile("page", ".pdf", activity.getCacheDir());
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 200));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setNonStrokingColor(1f, 0f, 0f);
                // PDF coordinates start at the bottom left. A square from y 50 to 100 above the
                // bottom of a 200-point page therefore has its top at 200 - 100 = 100 from the
                // top, as the javadoc states.
                content.addRect(50, 50, 50, 50);
                content.fill();
            }
            document.save(file);
        }
        return file.getPath();
    }

    /** An image of 100 x 100 pixels, blue on its left half and green on its right half. */
    private String png() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits the green fill to x 50 to 100, which leaves the left half blue from
        // eraseColor.
        canvas.clipRect(50, 0, 100, 100);
        canvas.drawColor(Color.GREEN);
        File file = File.createTempFile("graph", ".png", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static JavaOnlyMap region(double x, double y, double width, double height) {
        return JavaOnlyMap.of("origin", JavaOnlyMap.of("x", x, "y", y), "size", JavaOnlyMap.of("width", width, "height", height));
    }

    /** Creates the views as JavaScript does; the layout engine is not run, so the test places them. */
    private void createViews(String pdf, String png) {
        AppHost.fromJs(context, () -> {
            uiManager.createView(3, "RCTView", rootTag, JavaOnlyMap.of("nativeID", "page"));
            // The PDF box's region is x 50, y 100, 50 by 50, which is exactly the red square.
            uiManager.createView(5, "RCTPdfBox", rootTag, JavaOnlyMap.of("path", pdf, "scale", 1.0, "visible", true,
                    "pageSize", JavaOnlyMap.of("width", 200.0, "height", 200.0), "coordinates", region(50, 100, 50, 50)));
            // The graph box's region is the right half of the 100 by 100 image, the green part.
            uiManager.createView(7, "RCTGraphBox", rootTag, JavaOnlyMap.of("path", png, "visible", true,
                    "pageSize", JavaOnlyMap.of("width", 100.0, "height", 100.0), "coordinates", region(50, 0, 50, 100)));
            uiManager.createView(9, "RCTHrBox", rootTag, new JavaOnlyMap());
            uiManager.setChildren(3, JavaOnlyArray.of(5, 7, 9));
            uiManager.setChildren(rootTag, JavaOnlyArray.of(3));
        });
    }

    private Bitmap shown(int tag) {
        ImageView view = activity.findViewById(tag);
        // Region bitmaps appear some time after the views are made, so pending work is run up to
        // 200 times until the view has a drawable.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            AppHost.idle();
        }
        assertNotNull("nothing shown by " + view, view.getDrawable());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void pdfAndGraphBoxesShowTheirRegions() throws Exception {
        createViews(pdf(), png());

        Bitmap pdfRegion = shown(5);
        // The assertions fix the bitmap at 104 pixels wide and check for red both near its middle
        // and near its left edge.
        assertEquals(104, pdfRegion.getWidth());
        assertEquals(Color.RED, pdfRegion.getPixel(52, 52));
        assertEquals(Color.RED, pdfRegion.getPixel(2, 101));

        Bitmap graphCrop = shown(7);
        // The crop keeps x 50 to 100 of the image, so it is 50 pixels wide and its first column is
        // the first green one.
        assertEquals(50, graphCrop.getWidth());
        assertEquals(Color.GREEN, graphCrop.getPixel(0, 50));
    }

    @Test
    public void pngViewDrawsItsFileOrReportsIt() throws Exception {
        String png = png();
        AppHost.fromJs(context, () -> {
            uiManager.createView(13, "RCTPngView", rootTag, JavaOnlyMap.of("path", png));
            // A path with no file makes the view send onImageError for tag 15 with an empty map.
            // This appears in the record in JsCall's Module.method[args] form.
            uiManager.createView(15, "RCTPngView", rootTag, JavaOnlyMap.of("path", "/no/such.png"));
            uiManager.setChildren(rootTag, JavaOnlyArray.of(13, 15));
        });
        assertTrue(ShadowCatalystInstanceImpl.calls.toString().contains("RCTEventEmitter.receiveEvent[15, onImageError, {}]"));

        PngView view = (PngView) activity.findViewById(13);
        view.layout(0, 0, 20, 10);
        // Drawn as Android draws it, through its parent.
        View root = (View) view.getParent();
        // The view is drawn once, pending work is run, and then it is drawn again; the checks read
        // the second drawing.
        Bitmap screen = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        AppHost.idle();
        root.draw(new Canvas(screen));
        // The 100-pixel image must span the 20-pixel width: x 2 falls in its blue half and x 18 in
        // its green half.
        assertEquals(Color.BLUE, screen.getPixel(2, 5));
        assertEquals(Color.GREEN, screen.getPixel(18, 5));
    }

    /**
     * Compares the red, green and blue bytes (shifts 16, 8 and 0), ignores alpha, and lets each
     * differ by up to 39 because JPEG does not keep colours exact. For example, 0xFF0000 against
     * 0xF50A04 passes with differences of 10, 10 and 4.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift : new int[]{16, 8, 0}) {
            assertTrue(Integer.toHexString(actual), Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) < 40);
        }
    }

    @Test
    public void captureDrawsTheBoxesIntoAJpegPage() throws Exception {
        createViews(pdf(), png());
        // No layout engine runs, so the test places the views. The PDF box fills x 0 to 100 and
        // the graph box x 100 to 200 of the top row, and the rule is a 10-pixel strip at y 150 to
        // 160.
        activity.findViewById(3).layout(0, 0, 300, 300);
        activity.findViewById(5).layout(0, 0, 100, 100);
        activity.findViewById(7).layout(100, 0, 200, 100);
        activity.findViewById(9).layout(0, 150, 300, 160);
        ActivityStarterModule module = context.getNativeModule(ActivityStarterModule.class);

        AppHost.JsPromise capture = new AppHost.JsPromise();
        AppHost.fromJs(context, () -> module.captureView(3, 1, JavaOnlyMap.of("width", 300.0, "height", 300.0), 1, capture.promise));
        Bitmap page = BitmapFactory.decodeFile(Uri.parse((String) capture.await()).getPath());
        assertEquals(300, page.getWidth());
        // Each probe sits in one area: the PDF box, the graph box, the rule, and the empty lower
        // right, which comes out white.
        assertColor(Color.RED, page.getPixel(50, 50));
        assertColor(Color.GREEN, page.getPixel(150, 50));
        assertColor(Color.BLACK, page.getPixel(150, 155));
        assertColor(Color.WHITE, page.getPixel(250, 250));

        AppHost.JsPromise unknown = new AppHost.JsPromise();
        AppHost.fromJs(context, () -> module.captureView(99, 1, JavaOnlyMap.of("width", 300.0, "height", 300.0), 1, unknown.promise));
        assertEquals("No view found with reactTag: 99", unknown.rejection());
    }

    @Test
    public void aCapturedPageIsSharedThroughTheAppsFileProvider() throws Exception {
        AppHost.JsPromise capture = new AppHost.JsPromise();
        AppHost.fromJs(context, () -> context.getNativeModule(ActivityStarterModule.class)
                .captureView(rootTag, 1, JavaOnlyMap.of("width", 50.0, "height", 50.0), 1, capture.promise));
        String page = (String) capture.await();

        AppHost.fromJs(context, () -> ((RNShareModule) context.getCatalystInstance().getNativeModule("RNShare"))
                .open(JavaOnlyMap.of("url", page, "type", "image/jpeg"), args -> { }, args -> { }));
        // The share module starts a chooser, and the SEND intent travels in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.aim_samplepaper_app.android.prod.provider", stream.getAuthority());
        try (InputStream shared = activity.getContentResolver().openInputStream(stream)) {
            // Read through the content resolver, the shared URI must give exactly the bytes of the
            // captured file.
            assertArrayEquals(Files.readAllBytes(new File(Uri.parse(page).getPath()).toPath()), shared.readAllBytes());
        }
    }

    @Test
    public void glideFetchesThroughTheUnsafeClientBelowApi26() throws Exception {
        // SDK_INT is static final, so ReflectionHelpers changes it for this test, and the finally
        // block sets it to 35 again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            OkHttpClient client = null;
            // Takes the client of the OkHttpUrlLoader that Glide registered for URLs. If there is
            // none, client stays null and the verify call fails the test with a
            // NullPointerException.
            for (ModelLoader<GlideUrl, ?> loader : Glide.get(activity).getRegistry().getModelLoaders(new GlideUrl("https://example.org/a.png"))) {
                if (loader instanceof OkHttpUrlLoader) {
                    client = ReflectionHelpers.getField(loader, "client");
                }
            }
            assertTrue(client.hostnameVerifier().verify("any.host", null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            // Glide is torn down so that a later Glide.get builds its registry again, instead of
            // reusing the one built while SDK_INT was 25.
            Glide.tearDown();
        }
    }
}
