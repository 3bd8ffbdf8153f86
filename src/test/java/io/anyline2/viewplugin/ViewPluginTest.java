package io.anyline2.viewplugin;

import static io.anyline2.TestHost.*;
import static org.junit.Assert.*;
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

    private static String composite(String mode) {
        return "{viewPluginCompositeConfig: {id: 'c', processingMode: '" + mode + "', viewPlugins: [{viewPluginConfig: "
                + plugin("qr", "QR_CODE", "}") + "}, {viewPluginConfig: " + plugin("dm", "DATA_MATRIX", "}") + "}]}}";
    }

    private static Rect[] expected(ScanView sv) {
        var cv = sv.getCameraView();
        float s = cv.getScale(), w = cv.getWidth() * .5f, h = w / 4, l = (cv.getWidth() - w) / 2, t = cv.getHeight() / 4f - h / 2;
        Rect v = new Rect(Math.round(l), Math.round(t), Math.round(l + w), Math.round(t + h));
        float pl = (cv.getWidth() - cv.getFrameWidth() * s) / 2, pt = (cv.getHeight() - cv.getFrameHeight() * s) / 2;
        return new Rect[]{v, new Rect(Math.round((v.left - pl) / s), Math.round((v.top - pt) / s),
                Math.round((v.right - pl) / s), Math.round((v.bottom - pt) / s))};
    }

    private static Rect roi(ScanViewPlugin p) {
        ALRect r = p.scanPlugin.getRegionOfInterest();
        return new Rect(r.x, r.y, r.right, r.bottom);
    }

    private static String text(ScanResult r) {
        return r.getResult().optString("pluginID") + ":" + r.getPluginResult().getBarcodeResult().getBarcodes().get(0).getValue();
    }

    private ScanView started(String config, List<List<String>> reports) throws Exception {
        ScanView sv = scanView(activity(), config);
        ViewPluginBase b = sv.getScanViewPlugin();
        if (b instanceof ViewPluginComposite)
            ((ViewPluginComposite) b).resultsReceived = rs -> reports.add(rs.stream().map(ViewPluginTest::text).toList());
        else ((ScanViewPlugin) b).resultReceived = r -> reports.add(List.of(text(r)));
        sv.start();
        pressedAt = SystemClock.uptimeMillis();
        pressLicenceDialogButton();
        return sv;
    }

    private static void scan(ScanView sv, byte[] frame) throws Exception {
        feed(sv, frame);
        for (ScanViewPlugin p : sv.getScanViewPlugin().children()) while (p.scanPlugin.isRunning()) Thread.sleep(10);
        idle();
    }

    /** The cutout sits where its config puts it, is the scan region, and onCutoutChanged fires per real change. */
    @Test
    public void cutoutFollowsConfigAndViewSize() throws Exception {
        ScanView sv = scanView(activity(), "{viewPluginConfig: " + plugin("qr", "QR_CODE",
                "}, cutoutConfig: {ratioFromSize: {width: 4, height: 1}, maxWidthPercent: '50%', alignment: 'top_half'}") + "}");
        ScanViewPlugin p = (ScanViewPlugin) sv.getScanViewPlugin();
        var events = new ArrayList<Rect>();
        sv.onCutoutChanged = l -> {
            assertSame(p, l.get(0).first);
            events.add(l.get(0).second);
        };
        sv.start();
        Rect[] e = expected(sv);
        assertEquals(List.of(e[0]), events);
        assertEquals(e[1], p.getCutoutRect().rectOnSurface);
        assertEquals(e[1], roi(p));
        sv.requestLayout();
        sv.start();
        idle();
        assertEquals(2, events.size()); // start re-sends; the plugin adds none
        sv.getLayoutParams().height = 200;
        sv.requestLayout();
        idle();
        sv.start();
        idle();
        e = expected(sv);
        assertEquals(4, events.size()); // start's, then the real change
        assertEquals(e[0], events.get(3));
        assertEquals(e[1], roi(p));
    }

    /** A composite reports its children's results in the order of its processing mode. */
    @Test
    public void compositeReportsByProcessingMode() throws Exception {
        byte[] qr = frame("q", BarcodeFormat.QR_CODE, 255), dm = frame("d", BarcodeFormat.DATA_MATRIX, 255);
        var reports = new ArrayList<List<String>>();
        ScanView sv = started(composite("sequential"), reports);
        ViewPluginBase c = sv.getScanViewPlugin();
        List<ScanViewPlugin> ch = c.children();
        assertEquals(List.of(ch.get(0)), c.getActiveScanViewPlugin());
        scan(sv, dm);
        scan(sv, qr);
        assertEquals(List.of(ch.get(1)), c.getActiveScanViewPlugin());
        assertFalse(ch.get(0).isStarted());
        assertTrue(ch.get(1).isStarted());
        assertEquals(List.of(), reports);
        scan(sv, dm);
        assertEquals(List.of(List.of("qr:q", "dm:d")), reports);

        reports.clear();
        sv = started(composite("parallel"), reports);
        scan(sv, dm);
        assertEquals(List.of(), reports);
        scan(sv, qr);
        assertEquals(List.of(List.of("qr:q", "dm:d")), reports);

        reports.clear();
        sv = started(composite("parallel_first_scan"), reports);
        scan(sv, dm);
        scan(sv, qr);
        assertEquals(List.of(List.of("dm:d")), reports);
        for (ScanViewPlugin p : sv.getScanViewPlugin().children()) assertFalse(p.isStarted());
    }

    /** Scanning waits startScanDelay ms; a result blinks a white view over the whole ScanView. */
    @Test
    public void startDelayAndResultBlink() throws Exception {
        var res = new ArrayList<List<String>>();
        ScanView sv = started("{viewPluginConfig: " + plugin("qr", "QR_CODE", ", startScanDelay: 1000}") + "}", res);
        byte[] qr = frame("q", BarcodeFormat.QR_CODE, 255);
        View blink = sv.getChildAt(0);
        looper.idleFor(Duration.ofMillis(pressedAt + 999 - SystemClock.uptimeMillis()));
        scan(sv, qr);
        assertEquals(List.of(), res);
        assertEquals(View.INVISIBLE, blink.getVisibility());
        looper.idleFor(Duration.ofMillis(100));
        scan(sv, qr);
        assertEquals(List.of(List.of("qr:q")), res);
        assertEquals(View.VISIBLE, blink.getVisibility());
        assertEquals(new Rect(0, 0, sv.getWidth(), sv.getHeight()),
                new Rect(blink.getLeft(), blink.getTop(), blink.getRight(), blink.getBottom()));
        looper.idleFor(Duration.ofMillis(30));
        assertEquals(View.INVISIBLE, blink.getVisibility());
    }
}
