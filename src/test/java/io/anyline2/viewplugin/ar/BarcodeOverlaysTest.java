package io.anyline2.viewplugin.ar;

import static io.anyline2.TestHost.FRAME_W;
import static io.anyline2.TestHost.activity;
import static io.anyline2.TestHost.barcodeConfig;
import static io.anyline2.TestHost.feed;
import static io.anyline2.TestHost.frame;
import static io.anyline2.TestHost.idle;
import static io.anyline2.TestHost.pressLicenseDialogButton;
import static io.anyline2.TestHost.scanView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeOverlaysTest {
    final Activity activity = activity();

    // shows a frame with QR codes (87 px, null: none) side by side from x 228, y 197 and waits for its scan
    void scan(ScanView scanView, String... values) throws Exception {
        byte[] frame = frame(null, null, 255);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) continue;
            BitMatrix matrix = new QRCodeWriter().encode(values[i], BarcodeFormat.QR_CODE, 87, 87);
            for (int y = 0; y < 87; y++) for (int x = 0; x < 87; x++) if (matrix.get(x, y)) frame[(197 + y) * FRAME_W + 228 + 97 * i + x] = 0;
        }
        feed(scanView, frame);
    }

    static Map<String, View> shown(ScanView scanView) {
        Map<String, View> views = new HashMap<>();
        for (int i = 0; i < scanView.getChildCount(); i++) {
            if (!(scanView.getChildAt(i) instanceof AnylineOverlayView)) continue;
            AnylineOverlayView overlays = (AnylineOverlayView) scanView.getChildAt(i);
            for (int j = 0; j < overlays.getChildCount(); j++) views.put(((TextView) overlays.getChildAt(j)).getText().toString(), overlays.getChildAt(j));
        }
        return views;
    }

    /** Overlays follow the barcodes in sight, clear after the timeout without results, and go on stop. */
    @Test
    public void overlaysFollowBarcodes() throws Exception {
        ScanView scanView = scanView(activity, barcodeConfig("qr", "QR_CODE", ""));
        BarcodeOverlayListener listener = new BarcodeOverlayListener() {
            @Override public List<OverlayViewHolder> onCreate(BarcodeOverlayView overlayView) {
                TextView text = new TextView(activity);
                text.setText(overlayView.getVisibleBarcode().getValue());
                return List.of(new OverlayViewHolder(text, new OverlayConfig()));
            }
        };
        listener.setClearTimeoutMills(500);
        ScanViewPlugin plugin = (ScanViewPlugin) scanView.getScanViewPlugin();
        plugin.setBarcodeOverlayListener(listener);
        scanView.start();
        pressLicenseDialogButton();
        scan(scanView, "L", "R");
        Map<String, View> views = shown(scanView);
        assertEquals(Set.of("L", "R"), views.keySet());
        CameraView cameraView = scanView.getCameraView();
        for (int i = 0; i < 2; i++) {
            View view = views.get(i == 0 ? "L" : "R");
            assertEquals(cameraView.layoutLeft + (271.5 + 97 * i) * cameraView.getScale(), view.getX() + view.getMeasuredWidth() / 2f, 3);
            assertEquals(cameraView.layoutTop + 240.5 * cameraView.getScale(), view.getY() + view.getMeasuredHeight() / 2f, 3);
        }
        scan(scanView, null, "R");
        assertEquals(Set.of("R"), shown(scanView).keySet());
        for (long deadline = System.currentTimeMillis() + 5000; !shown(scanView).isEmpty(); idle()) {
            assertTrue("the overlay was not cleared", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        scan(scanView, "L", "R");
        assertEquals(2, shown(scanView).size());
        scanView.stop();
        idle();
        assertEquals(Set.of(), shown(scanView).keySet());
    }

    /** A UI feedback element shows while scanning and a tap reaches the app's event with its id. */
    @Test
    public void uiFeedbackElementTapFiresEvent() throws Exception {
        ScanView scanView = scanView(activity, "{viewPluginConfig: {pluginConfig: {id: 'qr', barcodeConfig: {}},"
                + " uiFeedbackElements: [{id: 'help', text: 'Help'}]}}");
        List<Pair<ScanViewPlugin, UIFeedbackOverlayViewElementEventContent>> taps = new ArrayList<>();
        scanView.onUIFeedbackOverlayViewClickedEvent = taps::add;
        scanView.start();
        pressLicenseDialogButton();
        assertTrue(shown(scanView).get("Help").performClick());
        idle();
        assertEquals(scanView.getScanViewPlugin(), taps.get(0).first);
        assertEquals("help", taps.get(0).second.getElementId());
        scanView.stop();
        idle();
        assertEquals(Set.of(), shown(scanView).keySet());
    }
}
