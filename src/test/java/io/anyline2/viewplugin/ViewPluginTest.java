package io.anyline2.viewplugin;

import static io.anyline2.TestHost.activity;
import static io.anyline2.TestHost.feed;
import static io.anyline2.TestHost.frame;
import static io.anyline2.TestHost.idle;
import static io.anyline2.TestHost.pressLicenseDialogButton;
import static io.anyline2.TestHost.scanView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.zxing.BarcodeFormat;

import io.anyline2.ScanResult;
import io.anyline2.model.ALRect;
import io.anyline2.view.ScanView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewPluginTest {
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private long pressedAt;

    private static String plugin(String id, String format, String extra) {
        return "{pluginConfig: {id: '" + id + "', barcodeConfig: {barcodeFormats: ['" + format + "']}" + extra + "}";
    }

    /** A composite of a QR plugin 'qr' and a plugin 'second' of the given format. */
    private static String composite(String mode, String secondFormat) {
        return "{viewPluginCompositeConfig: {id: 'c', processingMode: '" + mode + "', viewPlugins: [{viewPluginConfig: "
                + plugin("qr", "QR_CODE", "}") + "}, {viewPluginConfig: " + plugin("second", secondFormat, "}") + "}]}}";
    }

    private static Rect regionOfInterest(ScanViewPlugin plugin) {
        ALRect rect = plugin.scanPlugin.getRegionOfInterest();
        return new Rect(rect.x, rect.y, rect.right, rect.bottom);
    }

    private static String text(ScanResult result) {
        return result.getResult().optString("pluginID") + ":" + result.getPluginResult().getBarcodeResult().getBarcodes().get(0).getValue();
    }

    private ScanView started(String config, List<List<String>> reports) throws Exception {
        ScanView scanView = scanView(activity(), config);
        ViewPluginBase viewPlugin = scanView.getScanViewPlugin();
        if (viewPlugin instanceof ViewPluginComposite)
            ((ViewPluginComposite) viewPlugin).resultsReceived = results -> reports.add(results.stream().map(ViewPluginTest::text).toList());
        else ((ScanViewPlugin) viewPlugin).resultReceived = result -> reports.add(List.of(text(result)));
        scanView.start();
        pressedAt = SystemClock.uptimeMillis();
        pressLicenseDialogButton();
        return scanView;
    }

    /** The cutout sits where its config puts it, is the scan region, and onCutoutChanged fires per real change. */
    @Test
    public void cutoutFollowsConfigAndViewSize() throws Exception {
        ScanView scanView = scanView(activity(), "{viewPluginConfig: " + plugin("qr", "QR_CODE",
                "}, cutoutConfig: {ratioFromSize: {width: 4, height: 1}, maxWidthPercent: '50%', alignment: 'top_half'}") + "}");
        ScanViewPlugin plugin = (ScanViewPlugin) scanView.getScanViewPlugin();
        var events = new ArrayList<Rect>();
        scanView.onCutoutChanged = cutouts -> {
            assertSame(plugin, cutouts.get(0).first);
            events.add(cutouts.get(0).second);
        };
        scanView.start();
        // A 320x414 view shows the 640x480 frame at scale 414/480, 116 view px cut off left and right;
        // the cutout is half the view wide, 4:1, centered on the view's top quarter (y 103.5).
        assertEquals(List.of(new Rect(80, 84, 240, 124)), events);
        assertEquals(new Rect(227, 97, 413, 144), plugin.getCutoutRect().rectOnSurface);
        assertEquals(new Rect(227, 97, 413, 144), regionOfInterest(plugin));
        scanView.requestLayout();
        scanView.start();
        idle();
        assertEquals(2, events.size()); // start re-sends; the plugin adds none
        scanView.getLayoutParams().height = 200;
        scanView.requestLayout();
        idle();
        scanView.start();
        idle();
        assertEquals(4, events.size()); // start's, then the real change
        // At 320x200 the scale is 320/640, with 20 view px of the frame cut off above and below.
        assertEquals(new Rect(80, 30, 240, 70), events.get(3));
        assertEquals(new Rect(160, 100, 480, 180), regionOfInterest(plugin));
    }

    /** A composite reports its children's results in the order of its processing mode. */
    @Test
    public void compositeReportsByProcessingMode() throws Exception {
        byte[] qr = frame("q", BarcodeFormat.QR_CODE, 255), dataMatrix = frame("d", BarcodeFormat.DATA_MATRIX, 255);
        var reports = new ArrayList<List<String>>();
        ScanView scanView = started(composite("sequential", "DATA_MATRIX"), reports);
        ViewPluginBase composite = scanView.getScanViewPlugin();
        List<ScanViewPlugin> children = composite.children();
        assertEquals(List.of(children.get(0)), composite.getActiveScanViewPlugin());
        feed(scanView, dataMatrix);
        feed(scanView, qr);
        assertEquals(List.of(children.get(1)), composite.getActiveScanViewPlugin());
        assertFalse(children.get(0).isStarted());
        assertTrue(children.get(1).isStarted());
        assertEquals(List.of(), reports);
        feed(scanView, dataMatrix);
        assertEquals(List.of(List.of("qr:q", "second:d")), reports);

        reports.clear();
        scanView = started(composite("parallel", "DATA_MATRIX"), reports);
        feed(scanView, dataMatrix);
        assertEquals(List.of(), reports);
        feed(scanView, qr);
        assertEquals(List.of(List.of("qr:q", "second:d")), reports);
    }

    /** PARALLEL_FIRST_SCAN with both children seeing the barcode: a round reports one result and stops all. */
    @Test
    public void parallelFirstScanReportsOneResultPerRound() throws Exception {
        var reports = new ArrayList<List<String>>();
        ScanView scanView = started(composite("parallel_first_scan", "QR_CODE"), reports);
        byte[] qr = frame("q", BarcodeFormat.QR_CODE, 255);
        for (int round = 1; round <= 8; round++, scanView.start()) {
            feed(scanView, qr);
            assertEquals(round, reports.size());
            for (ScanViewPlugin child : scanView.getScanViewPlugin().children()) assertFalse(child.isStarted());
        }
    }

    /** Scanning waits startScanDelay ms; a result blinks a white view over the whole ScanView. */
    @Test
    public void startDelayAndResultBlink() throws Exception {
        var reports = new ArrayList<List<String>>();
        ScanView scanView = started("{viewPluginConfig: " + plugin("qr", "QR_CODE", ", startScanDelay: 1000}") + "}", reports);
        byte[] qr = frame("q", BarcodeFormat.QR_CODE, 255);
        View blink = scanView.getChildAt(0);
        looper.idleFor(Duration.ofMillis(pressedAt + 999 - SystemClock.uptimeMillis()));
        feed(scanView, qr);
        assertEquals(List.of(), reports);
        assertEquals(View.INVISIBLE, blink.getVisibility());
        looper.idleFor(Duration.ofMillis(100));
        feed(scanView, qr);
        assertEquals(List.of(List.of("qr:q")), reports);
        assertEquals(View.VISIBLE, blink.getVisibility());
        assertEquals(new Rect(0, 0, scanView.getWidth(), scanView.getHeight()),
                new Rect(blink.getLeft(), blink.getTop(), blink.getRight(), blink.getBottom()));
        looper.idleFor(Duration.ofMillis(30));
        assertEquals(View.INVISIBLE, blink.getVisibility());
    }
}
