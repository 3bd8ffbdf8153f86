/*
 * Robolectric tests of ScanView as a whole: scanning once the license dialog is answered, building
 * the plugin, flash view and feedback from JSON configs, reading configs from assets or from a
 * local project server through AssetContext, failing inits, rebuilding on config holder updates,
 * native and web scan feedback, and watermark placement. Tests that need projects start a local
 * HTTP server with startProjectServer; the @After method stops it and clears the server property,
 * so no later test reaches a stopped server.
 */
package io.anyline2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;

import io.anyline.plugin.config.ScanFeedbackConfig;
import io.anyline2.TestHost;
import io.anyline2.core.ProjectServer;
import io.anyline2.core.TrainerUtil;
import io.anyline2.legacy.trainer.AssetContext;
import io.anyline2.util.JSUtil;
import io.anyline2.viewplugin.ScanViewPlugin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanViewTest {
    /**
     * One QR_CODE plugin with id 'qr' and 'rect' feedback, the base config of most tests.
     */
    private static final String QR = TestHost.barcodeConfig("qr", "QR_CODE", "");
    private HttpServer server;

    /**
     * The cast holds only for a config with a single viewPluginConfig; the rect is in the visible
     * view's coordinates.
     */
    private static Rect cutout(ScanView scanView) {
        return ((ScanViewPlugin) scanView.getScanViewPlugin()).getCutoutRect().rectOnVisibleView;
    }

    /** Serves the projects 'one' and 'two' and points the library at the server. */
    private void startProjectServer() throws Exception {
        // Each project file holds a viewConfig whose plugin id is '<project>-plugin', so a test
        // can tell which project was loaded.
        File dir = Files.createTempDirectory("projects").toFile();
        for (String project : new String[] {"one", "two"})
            Files.writeString(new File(dir, project + ".json").toPath(), "{viewConfig: " + TestHost.barcodeConfig(project + "-plugin", "QR_CODE", "") + "}");
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // for the property.
        server = ProjectServer.start(0, dir);
        System.setProperty(TrainerUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopProjectServer() {
        if (server != null) server.stop(0);
        System.clearProperty(TrainerUtil.SERVER_PROPERTY);
    }

    /** Job: a started ScanView scans the barcodes of camera frames once the license dialog is answered. */
    @Test
    public void scansTheBarcodesOfCameraFramesAfterTheLicenseDialog() throws Exception {
        ScanView scanView = TestHost.scanView(TestHost.activity(), QR);
        List<String> values = new ArrayList<>();
        ((ScanViewPlugin) scanView.getScanViewPlugin()).resultReceived = result -> values.add(TestHost.value(result));

        byte[] first = TestHost.frame("first", BarcodeFormat.QR_CODE, 255);
        scanView.start();
        // The view is started but the license dialog is unanswered, so this frame yields no value.
        TestHost.feed(scanView, first);
        assertEquals(List.of(), values);

        TestHost.pressLicenseDialogButton();
        // After the answer the same frame is found; the blank frame adds nothing, and the values
        // follow the frames' order.
        TestHost.feed(scanView, first);
        TestHost.feed(scanView, TestHost.frame(null, null, 255));
        TestHost.feed(scanView, TestHost.frame("second", BarcodeFormat.QR_CODE, 255));
        assertEquals(List.of("first", "second"), values);
    }

    /** Job: two configs in turn give the flash view, plugin and feedback each asks for. */
    @Test
    public void showsTheViewsAndPluginEachConfigAsksFor() throws Exception {
        // QR.substring(1) drops the opening brace so flashConfig joins the same object. Auto flash
        // brings a FlashView; the 'rect' style brings no AnylineFeedbackView.
        ScanView view = TestHost.scanView(TestHost.activity(), "{flashConfig: {mode: 'auto'}, " + QR.substring(1));
        assertNotNull(TestHost.child(view, FlashView.class));
        assertNull(TestHost.child(view, AnylineFeedbackView.class));

        // Re-init with no flash and a two-plugin composite: the flash view goes away and the
        // children keep the config's order, so index 1 is 'b'.
        view.init(new JSONObject("{flashConfig: {mode: 'none'}, viewPluginCompositeConfig: {id: 'c', viewPlugins: [{viewPluginConfig: "
                + "{pluginConfig: {id: 'a', barcodeConfig: {}}}}, {viewPluginConfig: {pluginConfig: {id: 'b', ocrConfig: {}}}}]}}"));
        TestHost.idle();
        assertNull(view.getFlashView());
        assertNull(TestHost.child(view, FlashView.class));
        assertEquals("b", view.getScanViewPlugin().children().get(1).id());
    }

    /** init(String) reads the config from the assets; a missing or non-JSON file or an unknown native barcode format fails and keeps the plugin. */
    @Test
    public void configFilesAndConfigErrors() throws Exception {
        ScanView view = TestHost.scanView(TestHost.activity(), QR);
        // Each failure is a RuntimeException whose cause tells it apart: a missing asset gives
        // IOException, an HTML asset JSONException.
        assertTrue(assertThrows(RuntimeException.class, () -> view.init("missing.json")).getCause() instanceof IOException);
        assertTrue(assertThrows(RuntimeException.class, () -> view.init("anyline/ui/index.html")).getCause() instanceof JSONException);
        // The replace hits the only '}}}', the config's end, so options lands at top level beside
        // viewPluginConfig; 'QR' is not a known format name.
        assertTrue(assertThrows(RuntimeException.class, () -> view.init(new JSONObject(QR.replace("}}}", "}}, options: {nativeBarcodeScanningFormats: ['QR']}}"))))
                .getCause() instanceof IllegalArgumentException);
        // None of the three failed inits replaced the plugin, which is still 'qr'.
        assertEquals("qr", view.getScanViewPlugin().children().get(0).id());
        view.init("barcode_config.json");
        assertEquals("barcode", view.getScanViewPlugin().children().get(0).id());
    }

    /** Job: init (as in onCreate, before the view is attached) with each project's AssetContext gives its plugin. */
    @Test
    public void initGivesEachProjectsPlugin() throws Exception {
        startProjectServer();
        Activity activity = TestHost.activity();
        for (String project : new String[] {"one", "two"}) {
            ScanView view = new ScanView(activity);
            // init runs before setContentView, as in onCreate before the view is attached, with 5
            // as the time limit for the server.
            view.init(new AssetContext(project), 5);
            activity.setContentView(view);
            TestHost.idle();
            assertEquals(project + "-plugin", view.getScanViewPlugin().children().get(0).id());
        }
    }

    /** An unknown project fails with ExecutionException; a server that doesn't answer in time with TimeoutException. */
    @Test
    public void unknownProjectAndSilentServer() throws Exception {
        startProjectServer();
        ScanView view = new ScanView(TestHost.activity());
        // The server has no 'three.json', so the load fails with ExecutionException.
        assertThrows(ExecutionException.class, () -> view.init(new AssetContext("three"), 5));
        // A socket with backlog 1 on which accept is never called lets the connection queue but
        // sends nothing, so init with limit 1 times out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(TrainerUtil.SERVER_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            assertThrows(TimeoutException.class, () -> view.init(new AssetContext("one"), 1));
        }
        // Neither failed init leaves the view initialized.
        assertFalse(view.isInitialized());
    }

    /** The holder's new config makes ScanView build the new plugin, which scans again if the old one did. */
    @Test
    public void holderUpdateRebuildsThePluginAndRestoresScanning() throws Exception {
        ScanView view = TestHost.scanView(TestHost.activity(), QR);
        view.start();
        TestHost.pressLicenseDialogButton();
        ScanViewPlugin old = (ScanViewPlugin) view.getScanViewPlugin();
        // Updating the holder while scanning builds plugin 'b' and starts it, and the old plugin
        // ends up stopped.
        view.getScanViewConfigHolder().updateScanViewConfig(new JSONObject(TestHost.barcodeConfig("b", "EAN_13", "")));
        TestHost.idle();
        ScanViewPlugin plugin = (ScanViewPlugin) view.getScanViewPlugin();
        assertEquals("b", plugin.id());
        assertTrue(plugin.isStarted());
        assertFalse(old.isStarted());
        // After stop, a further update builds a plugin that is not started.
        view.stop();
        view.getScanViewConfigHolder().updateScanViewConfig(new JSONObject(QR));
        assertFalse(((ScanViewPlugin) view.getScanViewPlugin()).isStarted());
    }

    /** ANIMATED_RECT: no page; the native view draws the mask, clears the plugin's rounded cutout, strokes it white; a switch to RECT scans on. */
    @Test
    public void animatedRectDrawsNativeMaskAndCutout() throws Exception {
        var scanView = TestHost.scanView(TestHost.activity(), "{viewPluginConfig: {pluginConfig: {id: 'a', barcodeConfig: {}}, cutoutConfig: "
                + "{outerColor: '102030', outerAlpha: 0.4, cornerRadius: 4}, scanFeedbackConfig: {style: 'animated_rect'}}}");
        scanView.start();
        TestHost.pressLicenseDialogButton();
        // This style loads no web view; the native AnylineFeedbackView draws the feedback.
        assertNull(TestHost.child(scanView.getCameraView(), AnylineWebView.class));
        var view = TestHost.child(scanView, AnylineFeedbackView.class);
        var drawn = new ArrayList<String>();
        // A recording Canvas logs each rect and round rect as its color, or 'clear' when the paint
        // has a transfer mode, then its style, bounds and corner radius.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            public void drawRect(float left, float top, float right, float bottom, Paint paint) { add(new RectF(left, top, right, bottom), paint, 0); }
            public void drawRoundRect(RectF rect, float radiusX, float radiusY, Paint paint) { add(rect, paint, radiusX); }
            void add(RectF rect, Paint paint, float radius) { drawn.add((paint.getXfermode() != null ? "clear" : Integer.toHexString(paint.getColor())) + paint.getStyle() + rect.toShortString() + radius); }
        });
        // The cutout bounds, with cornerRadius 4 turned into pixels by the density and rounded.
        String bounds = new RectF(cutout(scanView)).toShortString() + (float) Math.round(4 * view.getResources().getDisplayMetrics().density);
        // outerAlpha 0.4 × 255 = 102, 0x66, before color 102030 fills the whole view; the cutout
        // is then cleared as fill and as stroke and outlined in white.
        assertEquals(List.of("66102030FILL" + new RectF(0, 0, view.getWidth(), view.getHeight()).toShortString() + 0f,
                "clearFILL" + bounds, "clearSTROKE" + bounds, "ffffffffSTROKE" + bounds), drawn.subList(0, 4));

        // Back to the 'rect' style; nothing is asserted, so the view only has to scan a frame
        // without throwing.
        scanView.init(new JSONObject(QR));
        scanView.start();
        TestHost.feed(scanView, TestHost.frame("x", BarcodeFormat.QR_CODE, 255));
    }

    /** RECT: scripts reach the page once loaded, then the outlines of what is found; the watermark shows. */
    @Test
    public void webFeedbackAndWatermark() throws Exception {
        // Built by hand rather than with TestHost.scanView so the loaded page can be checked
        // before it is reported finished.
        Activity activity = TestHost.activity();
        ScanView scanView = new ScanView(activity);
        activity.setContentView(scanView);
        scanView.init(new JSONObject(QR));
        TestHost.idle();
        var webView = TestHost.child(scanView.getCameraView(), AnylineWebView.class);
        assertEquals(TestHost.PAGE, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, TestHost.PAGE);
        TestHost.idle();
        // Once the page is finished, scripts reach it as javascript: URLs, the cutout setup first.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:publish('setupCutouts'"));
        assertNotNull(TestHost.child(TestHost.child(scanView, WaterMarkView.class), ImageView.class).getDrawable());

        scanView.start();
        TestHost.pressLicenseDialogButton();
        String script = "";
        // Up to 20 frames are fed until a feedback update for plugin 'qr' reaches the page, so the
        // loop ends even if none does.
        for (int i = 0; i < 20 && !script.contains("publish('updateFeedback', { 'qr'"); i++) {
            TestHost.feed(scanView, TestHost.frame("x", BarcodeFormat.QR_CODE, 255));
            script = shadowOf(webView).getLastLoadedUrl();
        }
        // Each [x,y] pair in the script times the density gives a pixel that must lie inside the
        // cutout, and more than three pairs must appear.
        var matcher = Pattern.compile("\\[([\\d.]+),([\\d.]+)]").matcher(script);
        float density = activity.getResources().getDisplayMetrics().density, points = 0;
        for (; matcher.find(); points++) assertTrue(script, cutout(scanView).contains((int) (density * Float.valueOf(matcher.group(1))), (int) (density * Float.valueOf(matcher.group(2)))));
        assertTrue(script, points > 3);

        // the cropping rect alone is drawn for RECT and CONTOUR_RECT only; a 10-point contour closes all its groups
        webView.drawFeedback(List.of(new PointF(0, 0), new PointF(0, 40), new PointF(160, 40), new PointF(160, 0)), null, 1, 1, "qr", 0, 0,
                ScanFeedbackConfig.Style.ANIMATED_RECT, cutout(scanView));
        // With ANIMATED_RECT as the style, nothing new is sent to the page.
        assertEquals(script, shadowOf(webView).getLastLoadedUrl());
        String contour = JSUtil.updateFeedbackShape(Collections.nCopies(10, new PointF(2, 4)), activity, "qr").toString();
        // The opening brackets and braces of the 10-point shape must match the closing ones in
        // number.
        assertEquals(contour.replaceAll("[^\\[{]", "").length(), contour.replaceAll("[^\\]}]", "").length());
    }

    /** Several cutouts: the watermark shows whole, beside the flash button. */
    @Test
    public void watermarkBesideFlashButton() throws Exception {
        // Two plugins in a composite, with the flash button in the top left corner.
        var scanView = TestHost.scanView(TestHost.activity(), "{flashConfig: {alignment: 'top_left'}, viewPluginCompositeConfig: {id: 'c', viewPlugins: ["
                + TestHost.barcodeConfig("a", "QR_CODE", "") + ", " + TestHost.barcodeConfig("b", "QR_CODE", "") + "]}}");
        Rect watermark = new Rect(), button = new Rect();
        TestHost.child(TestHost.child(scanView, WaterMarkView.class), ImageView.class).getHitRect(watermark);
        TestHost.child(scanView.getFlashView(), Button.class).getHitRect(button);
        // The watermark's hit rect must be non-empty and must not overlap the button's.
        assertFalse(watermark.isEmpty() || Rect.intersects(watermark, button));
    }
}
