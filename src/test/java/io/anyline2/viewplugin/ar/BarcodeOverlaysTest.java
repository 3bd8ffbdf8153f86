package io.anyline2.viewplugin.ar;

import static io.anyline2.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import io.anyline.plugin.config.OverlayConfig;
import io.anyline2.camera.CameraView;
import io.anyline2.view.AnylineOverlayView;
import io.anyline2.view.ScanView;
import io.anyline2.viewplugin.ScanViewPlugin;
import io.anyline2.viewplugin.ar.uiFeedback.UIFeedbackOverlayViewElementEventContent;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeOverlaysTest {
    final Activity a = activity();

    final AtomicInteger results = new AtomicInteger();

    // shows a frame with QR codes (87 px, null: none) side by side from x 228, y 197 and waits for its result
    void scan(ScanView sv, String... values) throws Exception {
        byte[] f = frame(null, null, 255);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) continue;
            BitMatrix m = new QRCodeWriter().encode(values[i], BarcodeFormat.QR_CODE, 87, 87);
            for (int y = 0; y < 87; y++) for (int x = 0; x < 87; x++) if (m.get(x, y)) f[(197 + y) * FRAME_W + 228 + 97 * i + x] = 0;
        }
        int n = results.get();
        shadowOf(sv.getCameraView().cameraController.getCamera()).invokePreviewCallback(f);
        for (long end = System.currentTimeMillis() + 9000; results.get() == n && System.currentTimeMillis() < end; ) idle();
        idle();
    }

    static Map<String, View> shown(ScanView sv) {
        Map<String, View> r = new HashMap<>();
        for (int i = 0; i < sv.getChildCount(); i++) {
            if (!(sv.getChildAt(i) instanceof AnylineOverlayView)) continue;
            AnylineOverlayView o = (AnylineOverlayView) sv.getChildAt(i);
            for (int j = 0; j < o.getChildCount(); j++) r.put(((TextView) o.getChildAt(j)).getText().toString(), o.getChildAt(j));
        }
        return r;
    }

    /** Overlays follow the barcodes in sight, clear after the timeout without results, and go on stop. */
    @Test
    public void overlaysFollowBarcodes() throws Exception {
        ScanView sv = scanView(a, barcodeConfig("qr", "QR_CODE", ""));
        BarcodeOverlayListener listener = new BarcodeOverlayListener() {
            @Override public List<OverlayViewHolder> onCreate(BarcodeOverlayView b) {
                TextView t = new TextView(a);
                t.setText(b.getVisibleBarcode().getValue());
                return List.of(new OverlayViewHolder(t, new OverlayConfig()));
            }
        };
        listener.setClearTimeoutMills(500);
        ScanViewPlugin plugin = (ScanViewPlugin) sv.getScanViewPlugin();
        plugin.setBarcodeOverlayListener(listener);
        plugin.resultReceived = r -> results.incrementAndGet();
        sv.start();
        pressLicenceDialogButton();
        scan(sv, "L", "R");
        Map<String, View> views = shown(sv);
        assertEquals(Set.of("L", "R"), views.keySet());
        CameraView cv = sv.getCameraView();
        for (int i = 0; i < 2; i++) {
            View v = views.get(i == 0 ? "L" : "R");
            assertEquals(cv.layoutLeft + (271.5 + 97 * i) * cv.getScale(), v.getX() + v.getMeasuredWidth() / 2f, 3);
            assertEquals(cv.layoutTop + 240.5 * cv.getScale(), v.getY() + v.getMeasuredHeight() / 2f, 3);
        }
        scan(sv, null, "R");
        assertEquals(Set.of("R"), shown(sv).keySet());
        Thread.sleep(1200);
        idle();
        assertEquals(Set.of(), shown(sv).keySet());
        scan(sv, "L", "R");
        assertEquals(2, shown(sv).size());
        sv.stop();
        idle();
        assertEquals(Set.of(), shown(sv).keySet());
    }

    /** A UI feedback element shows while scanning and a tap reaches the app's event with its id. */
    @Test
    public void uiFeedbackElementTapFiresEvent() throws Exception {
        ScanView sv = scanView(a, "{viewPluginConfig: {pluginConfig: {id: 'qr', barcodeConfig: {}},"
                + " uiFeedbackElements: [{id: 'help', text: 'Help'}]}}");
        List<Pair<ScanViewPlugin, UIFeedbackOverlayViewElementEventContent>> got = new ArrayList<>();
        sv.onUIFeedbackOverlayViewClickedEvent = got::add;
        sv.start();
        pressLicenceDialogButton();
        assertTrue(shown(sv).get("Help").performClick());
        idle();
        assertEquals(sv.getScanViewPlugin(), got.get(0).first);
        assertEquals("help", got.get(0).second.getElementId());
        sv.stop();
        idle();
        assertEquals(Set.of(), shown(sv).keySet());
    }
}
