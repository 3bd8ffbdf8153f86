/*
 * Robolectric tests that drive scan views, composites and bare scan plugins end to end through
 * TestHost. TestHost builds a ScanView from JSON config; the test then starts it, dismisses the
 * license dialog, feeds synthetic luminance frames and records what the callbacks report. The main
 * looper, pressedAt, events and busy are fields shared between the helpers and the tests that read
 * them. A view must be started and its dialog pressed before feeding frames gives results, and a
 * bare ScanPlugin only scans after start().
 */
package io.anyline2.viewplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.anyline.plugin.config.OverlayConfig;
import io.anyline2.ScanResult;
import io.anyline2.TestHost;
import io.anyline2.camera.CameraView;
import io.anyline2.di.context.ContextProvider;
import io.anyline2.image.AnylineImage;
import io.anyline2.model.ALRect;
import io.anyline2.plugin.ScanPlugin;
import io.anyline2.view.AnylineOverlayView;
import io.anyline2.view.ScanView;
import io.anyline2.viewplugin.ar.BarcodeOverlayListener;
import io.anyline2.viewplugin.ar.BarcodeOverlayView;
import io.anyline2.viewplugin.ar.OverlayViewHolder;
import io.anyline2.viewplugin.ar.uiFeedback.UIFeedbackOverlayViewElementEventContent;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewPluginTest {
    /**
     * Main-thread looper whose virtual clock the start-delay test advances by exact amounts.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Uptime taken in started() just before the license button press; startDelayAndResultBlink
     * counts its 999 ms from here.
     */
    private long pressedAt;

    /** A composite of a QR plugin 'qr' and a plugin 'second' of the given format. */
    private static String composite(String mode, String secondFormat) {
        // The mode string is inserted verbatim into processingMode, so callers pass the lowercase
        // config spelling such as 'parallel_first_scan'.
        return "{viewPluginCompositeConfig: {id: 'c', processingMode: '" + mode + "', viewPlugins: ["
                + TestHost.barcodeConfig("qr", "QR_CODE", "") + ", " + TestHost.barcodeConfig("second", secondFormat, "") + "]}}";
    }

    /**
     * Copies the plugin's ALRect into an android Rect using its right and bottom edges, so it can
     * be compared with Rect literals. The region is in frame pixels, not view pixels.
     */
    private static Rect regionOfInterest(ScanViewPlugin plugin) {
        ALRect rect = plugin.scanPlugin.getRegionOfInterest();
        return new Rect(rect.x, rect.y, rect.right, rect.bottom);
    }

    /**
     * Formats a result as "pluginID:value", e.g. "qr:q", so reports from composites and single
     * plugins compare as plain strings.
     */
    private static String text(ScanResult result) {
        return result.getResult().optString("pluginID") + ":" + TestHost.value(result);
    }

    /**
     * Builds and starts a view whose results are appended to reports as one list per callback,
     * then dismisses the license dialog.
     */
    private ScanView started(String config, List<List<String>> reports) throws Exception {
        ScanView scanView = TestHost.scanView(TestHost.activity(), config);
        ViewPluginBase viewPlugin = scanView.getScanViewPlugin();
        // A composite reports a list of results per round, while a single plugin reports one
        // result, which is wrapped in a one-element list so that both shapes land in reports
        // alike.
        if (viewPlugin instanceof ViewPluginComposite)
            ((ViewPluginComposite) viewPlugin).resultsReceived = results -> reports.add(results.stream().map(ViewPluginTest::text).toList());
        else ((ScanViewPlugin) viewPlugin).resultReceived = result -> reports.add(List.of(text(result)));
        scanView.start();
        pressedAt = SystemClock.uptimeMillis();
        TestHost.pressLicenseDialogButton();
        return scanView;
    }

    /** The cutout sits where its config puts it, is the scan region, and onCutoutChanged fires per real change. */
    @Test
    public void cutoutFollowsConfigAndViewSize() throws Exception {
        ScanView scanView = TestHost.scanView(TestHost.activity(), "{viewPluginConfig: {pluginConfig: {id: 'qr', barcodeConfig: {}},"
                + " cutoutConfig: {ratioFromSize: {width: 4, height: 1}, maxWidthPercent: '50%', alignment: 'top_half'}}}");
        ScanViewPlugin plugin = (ScanViewPlugin) scanView.getScanViewPlugin();
        var events = new ArrayList<Rect>();
        // Each event is a list of (plugin, cutout) pairs; only the first is checked and recorded.
        scanView.onCutoutChanged = cutouts -> {
            assertSame(plugin, cutouts.get(0).first);
            events.add(cutouts.get(0).second);
        };
        scanView.start();
        // 320x414 view, 640x480 frame: scale 414/480, 116 view px cut off left and right; the cutout
        // half the view wide, 4:1, centered at y 103.5.
        assertEquals(List.of(new Rect(80, 84, 240, 124)), events);
        // Aspect-fill scale is max(320/640, 414/480) = 0.8625, so the frame is 552 view px wide
        // with 116 px off each side. Frame x = (80+116)/0.8625 ≈ 227 and (240+116)/0.8625 ≈ 413; y
        // = 84/0.8625 ≈ 97 and 124/0.8625 ≈ 144.
        assertEquals(new Rect(227, 97, 413, 144), regionOfInterest(plugin));
        // A layout pass without a size change must not fire the callback, so only start's re-send
        // adds an event.
        scanView.requestLayout();
        scanView.start();
        TestHost.idle();
        assertEquals(2, events.size()); // start re-sends; the plugin adds none
        // Shrinking the height changes the layout for real, so the plugin reports a new cutout on
        // its own.
        scanView.getLayoutParams().height = 200;
        scanView.requestLayout();
        TestHost.idle();
        scanView.start();
        TestHost.idle();
        assertEquals(4, events.size()); // start's, then the real change
        // 320x200: scale 1/2, 20 view px cut off above and below.
        assertEquals(new Rect(80, 30, 240, 70), events.get(3));
        // Scale is max(320/640, 200/480) = 0.5: x 80/0.5 = 160 and 240/0.5 = 480; y (30+20)/0.5 =
        // 100 and (70+20)/0.5 = 180.
        assertEquals(new Rect(160, 100, 480, 180), regionOfInterest(plugin));
    }

    /** A composite reports its children's results in the order of its processing mode. */
    @Test
    public void compositeReportsByProcessingMode() throws Exception {
        // Full white frames (255) holding one code each, decoded as values "q" and "d".
        byte[] qr = TestHost.frame("q", BarcodeFormat.QR_CODE, 255), dataMatrix = TestHost.frame("d", BarcodeFormat.DATA_MATRIX, 255);
        var reports = new ArrayList<List<String>>();
        ScanView scanView = started(composite("sequential", "DATA_MATRIX"), reports);
        ViewPluginBase composite = scanView.getScanViewPlugin();
        List<ScanViewPlugin> children = composite.children();
        // Sequential mode runs only the first child at first.
        assertEquals(List.of(children.get(0)), composite.getActiveScanViewPlugin());
        // The active child scans only QR, so this Data Matrix frame is ignored and nothing
        // advances.
        TestHost.feed(scanView, dataMatrix);
        TestHost.feed(scanView, qr);
        // The QR result hands over to the second child and stops the first, without a report yet.
        assertEquals(List.of(children.get(1)), composite.getActiveScanViewPlugin());
        assertFalse(children.get(0).isStarted());
        assertEquals(List.of(), reports);
        TestHost.feed(scanView, dataMatrix);
        // The report comes once the last child has a result and holds results in child order.
        assertEquals(List.of(List.of("qr:q", "second:d")), reports);

        reports.clear();
        scanView = started(composite("parallel", "DATA_MATRIX"), reports);
        // In parallel mode one child's result alone does not produce a report; the second frame
        // completes the round.
        TestHost.feed(scanView, dataMatrix);
        assertEquals(List.of(), reports);
        TestHost.feed(scanView, qr);
        assertEquals(List.of(List.of("qr:q", "second:d")), reports);
    }

    /** PARALLEL_FIRST_SCAN with both children seeing the barcode: a round reports one result and stops all. */
    @Test
    public void parallelFirstScanReportsOneResultPerRound() throws Exception {
        var reports = new ArrayList<List<String>>();
        ScanView scanView = started(composite("parallel_first_scan", "QR_CODE"), reports);
        byte[] qr = TestHost.frame("q", BarcodeFormat.QR_CODE, 255);
        // Both children scan QR, so each could match the same frame; start() in the update clause
        // begins the next round.
        for (int round = 1; round <= 8; round++, scanView.start()) {
            TestHost.feed(scanView, qr);
            // Exactly one more report per round, not one per child.
            assertEquals(round, reports.size());
            for (ScanViewPlugin child : scanView.getScanViewPlugin().children()) assertFalse(child.isStarted());
        }
    }

    /** Scanning waits startScanDelay ms; a result blinks a white view over the whole ScanView. */
    @Test
    public void startDelayAndResultBlink() throws Exception {
        var reports = new ArrayList<List<String>>();
        ScanView scanView = started(TestHost.barcodeConfig("qr", "QR_CODE", ", startScanDelay: 1000"), reports);
        byte[] qr = TestHost.frame("q", BarcodeFormat.QR_CODE, 255);
        // Child 0 of the ScanView is taken to be the blink overlay.
        View blink = scanView.getChildAt(0);
        // Idles to 999 ms after pressedAt, one millisecond short of startScanDelay, so the next
        // frame must still be ignored.
        looper.idleFor(Duration.ofMillis(pressedAt + 999 - SystemClock.uptimeMillis()));
        TestHost.feed(scanView, qr);
        assertEquals(List.of(), reports);
        assertEquals(View.INVISIBLE, blink.getVisibility());
        // Now past 1000 ms, so the same frame yields a result.
        looper.idleFor(Duration.ofMillis(100));
        TestHost.feed(scanView, qr);
        assertEquals(List.of(List.of("qr:q")), reports);
        assertEquals(View.VISIBLE, blink.getVisibility());
        assertEquals(new Rect(0, 0, scanView.getWidth(), scanView.getHeight()),
                new Rect(blink.getLeft(), blink.getTop(), blink.getRight(), blink.getBottom()));
        // The blink hides again within 30 ms of the result.
        looper.idleFor(Duration.ofMillis(30));
        assertEquals(View.INVISIBLE, blink.getVisibility());
    }

    // shows a frame with QR codes (87 px, null: none) side by side from x 228, y 197 and waits for its scan
    private static void scanBarcodes(ScanView scanView, String... values) throws Exception {
        // Blank white frame; each code is then drawn in black (0) pixel by pixel.
        byte[] frame = TestHost.frame(null, null, 255);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) continue;
            BitMatrix matrix = new QRCodeWriter().encode(values[i], BarcodeFormat.QR_CODE, 87, 87);
            // Code i starts at x 228 + 97i, so the second code starts at x 325, and each code's
            // centre is (271.5 + 97i, 240.5); the index is row * FRAME_W + column.
            for (int y = 0; y < 87; y++) for (int x = 0; x < 87; x++) if (matrix.get(x, y)) frame[(197 + y) * TestHost.FRAME_W + 228 + 97 * i + x] = 0;
        }
        TestHost.feed(scanView, frame);
    }

    /**
     * Maps each overlay's text to its view; this relies on every overlay child being a TextView,
     * and equal texts collapse into one entry.
     */
    private static Map<String, View> shown(ScanView scanView) {
        Map<String, View> views = new HashMap<>();
        AnylineOverlayView overlays = TestHost.child(scanView, AnylineOverlayView.class);
        for (int i = 0; i < overlays.getChildCount(); i++) views.put(((TextView) overlays.getChildAt(i)).getText().toString(), overlays.getChildAt(i));
        return views;
    }

    /** Overlays follow the barcodes in sight, clear after the timeout without results, and go on stop. */
    @Test
    public void overlaysFollowBarcodes() throws Exception {
        ScanView scanView = TestHost.scanView(TestHost.activity(), TestHost.barcodeConfig("qr", "QR_CODE", ""));
        BarcodeOverlayListener listener = new BarcodeOverlayListener() {
            // Creates one TextView per barcode, labelled with its value, so shown() can tell the
            // overlays apart.
            @Override public List<OverlayViewHolder> onCreate(BarcodeOverlayView overlayView) {
                TextView text = new TextView(scanView.getContext());
                text.setText(overlayView.getVisibleBarcode().getValue());
                return List.of(new OverlayViewHolder(text, new OverlayConfig()));
            }
        };
        // Overlays without fresh results are cleared after 500 ms.
        listener.setClearTimeoutMills(500);
        ScanViewPlugin plugin = (ScanViewPlugin) scanView.getScanViewPlugin();
        plugin.setBarcodeOverlayListener(listener);
        scanView.start();
        TestHost.pressLicenseDialogButton();
        String barcode = "{value: 'L', format: 'QR_CODE', coordinates: [228, 197, 315, 197, 315, 284, 228, 284]}";
        // Injects a result with the same barcode twice straight into the scan plugin's callback,
        // bypassing frame decoding; the single overlay checked afterwards shows duplicates merge.
        plugin.scanPlugin.resultReceived.eventReceived(new ScanResult(image(null), "{barcodeResult: {barcodes: [" + barcode + ", " + barcode + "]}}"));
        TestHost.idle();
        assertEquals(1, TestHost.child(scanView, AnylineOverlayView.class).getChildCount());
        scanBarcodes(scanView, "L", "R");
        Map<String, View> views = shown(scanView);
        assertEquals(Set.of("L", "R"), views.keySet());
        CameraView cameraView = scanView.getCameraView();
        for (int i = 0; i < 2; i++) {
            View view = views.get(i == 0 ? "L" : "R");
            // The frame centre (271.5 + 97i, 240.5) is mapped to view pixels as
            // layoutLeft/layoutTop plus frame coordinate times scale; the 3 px tolerance absorbs
            // rounding of decoded corners and view sizes.
            assertEquals(cameraView.layoutLeft + (271.5 + 97 * i) * cameraView.getScale(), view.getX() + view.getMeasuredWidth() / 2f, 3);
            assertEquals(cameraView.layoutTop + 240.5 * cameraView.getScale(), view.getY() + view.getMeasuredHeight() / 2f, 3);
        }
        // With only R in the next frame, L's overlay goes at once, before any timeout.
        scanBarcodes(scanView, null, "R");
        assertEquals(Set.of("R"), shown(scanView).keySet());
        // Waits in wall-clock time, idling the looper each pass, until the timeout clears R; fails
        // after 5 s.
        for (long deadline = System.currentTimeMillis() + 5000; !shown(scanView).isEmpty(); TestHost.idle()) {
            assertTrue("the overlay was not cleared", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        scanBarcodes(scanView, "L", "R");
        assertEquals(2, shown(scanView).size());
        // Stopping removes every overlay.
        scanView.stop();
        TestHost.idle();
        assertEquals(Set.of(), shown(scanView).keySet());
    }

    /** A UI feedback element shows while scanning and a tap reaches the app's event with its id. */
    @Test
    public void uiFeedbackElementTapFiresEvent() throws Exception {
        ScanView scanView = TestHost.scanView(TestHost.activity(), "{viewPluginConfig: {pluginConfig: {id: 'qr', barcodeConfig: {}},"
                + " uiFeedbackElements: [{id: 'help', text: 'Help'}]}}");
        var taps = new ArrayList<Pair<ScanViewPlugin, UIFeedbackOverlayViewElementEventContent>>();
        scanView.onUIFeedbackOverlayViewClickedEvent = taps::add;
        scanView.start();
        TestHost.pressLicenseDialogButton();
        // The element's label "Help" finds its view; performClick returns true only when a click
        // listener is attached.
        assertTrue(shown(scanView).get("Help").performClick());
        // Idles so the posted tap event reaches the callback before checking it.
        TestHost.idle();
        assertEquals(scanView.getScanViewPlugin(), taps.get(0).first);
        assertEquals("help", taps.get(0).second.getElementId());
        scanView.stop();
        TestHost.idle();
        assertEquals(Set.of(), shown(scanView).keySet());
    }

    /**
     * Tags appended by plugin() callbacks; the list type allows appends from scanning threads
     * while the test reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Image the result callback hands back to processImage while the current frame is still being
     * handled.
     */
    private AnylineImage busy;

    /**
     * Builds a bare QR ScanPlugin whose callbacks append a tag per event, and the value for
     * results.
     */
    private ScanPlugin plugin(String extra) throws Exception {
        ScanPlugin plugin = new ScanPlugin(new JSONObject(TestHost.barcodeConfig("qr", "QR_CODE", extra)));
        plugin.onStartReceived = ignored -> events.add("start");
        plugin.onStopReceived = ignored -> events.add("stop");
        plugin.scanInfoReceived = info -> events.add("info");
        plugin.visualFeedbackReceived = info -> events.add("feedback");
        plugin.runSkippedReceived = info -> events.add("skip");
        plugin.errorReceived = info -> events.add("error");
        plugin.resultReceived = result -> {
            events.add(TestHost.value(result));
            try {
                // Re-entrant send during a result: the plugin is still busy, so this image should
                // be dropped and released.
                if (busy != null) plugin.processImage(busy);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        return plugin;
    }

    /**
     * Full frame holding a QR code of value, or a blank one for null.
     */
    private static AnylineImage image(String value) throws Exception {
        return new AnylineImage(TestHost.frame(value, BarcodeFormat.QR_CODE, 255), TestHost.FRAME_W, TestHost.FRAME_H);
    }

    /** Hands the plugin an image of the value and waits, 5 s at most, until it is released. */
    private static void scan(ScanPlugin plugin, String value) throws Exception {
        AnylineImage image = image(value);
        plugin.processImage(image);
        // Polls for the image's release, not for a result, because a dropped or skipped frame is
        // released too.
        for (long deadline = System.currentTimeMillis() + 5000; !image.isReleased() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(10);
        }
        assertTrue(image.isReleased());
    }

    /** Images the app hands a started plugin are scanned one at a time; one sent while a frame is scanned is dropped. */
    @Test
    public void scansHandedImagesAndDropsThoseSentWhileBusy() throws Exception {
        ScanPlugin plugin = plugin("");
        plugin.start();
        busy = image("queued");
        scan(plugin, "first");
        assertTrue(busy.isReleased());
        busy = null;
        scan(plugin, null);
        scan(plugin, "second");
        // First frame: info, feedback, value; the busy image adds nothing. Blank frame: info then
        // skip. Last frame: info, feedback, value.
        assertEquals(List.of("start", "info", "feedback", "first", "info", "skip", "info", "feedback", "second"), events);
    }

    /** cancelOnResult stops after the first result; images sent while stopped are released unscanned. */
    @Test
    public void cancelOnResultStopsAndStoppedPluginReleasesImages() throws Exception {
        ScanPlugin plugin = plugin(", cancelOnResult: true");
        // Sent before start(): released with no events at all.
        scan(plugin, "early");
        plugin.start();
        scan(plugin, "first");
        assertFalse(plugin.isStarted());
        scan(plugin, "second");
        // With cancelOnResult the stop event is recorded before the result itself, and "second"
        // adds nothing.
        assertEquals(List.of("start", "info", "feedback", "stop", "first"), events);
    }

    /** An OCR plugin copies its models and custom command file from the app's assets into the asset path. */
    @Test
    public void ocrCopiesModelsFromAssets() throws Exception {
        // Gives ScanPlugin the application context it uses to reach the files directory.
        ContextProvider.setInstance(RuntimeEnvironment.getApplication());
        File assets = new File(RuntimeEnvironment.getApplication().getFilesDir(), "anyline/assets");
        // The model x.any is not among the app's assets, so construction fails with an IOException
        // cause.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> new ScanPlugin(new JSONObject(
                "{viewPluginConfig: {pluginConfig: {id: 'o', ocrConfig: {models: ['x.any']}}}}")));
        assertTrue(missing.getCause() instanceof IOException);
        // The trained_models directory is created even though copying the model failed.
        assertTrue(new File(assets, "trained_models").isDirectory());
        new ScanPlugin(new JSONObject(
                "{viewPluginConfig: {pluginConfig: {id: 'o', ocrConfig: {customCmdFile: 'anyline/ui/index.html'}}}}"));
        // The custom command file is copied under its file name alone, without its asset folders.
        assertTrue(new File(assets, "index.html").length() > 0);
    }
}
