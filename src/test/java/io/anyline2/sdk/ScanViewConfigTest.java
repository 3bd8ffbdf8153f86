package io.anyline2.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.hardware.Camera.CameraInfo;
import android.view.ViewGroup;

import io.anyline2.TestHost;
import io.anyline2.camera.CameraConfig;
import io.anyline2.view.AnylineFeedbackView;
import io.anyline2.view.AnylineWebView;
import io.anyline2.view.FlashView;
import io.anyline2.view.ScanView;
import io.anyline2.viewplugin.ScanViewPlugin;
import io.anyline2.viewplugin.ViewPluginBase;
import io.anyline2.viewplugin.ViewPluginComposite;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanViewConfigTest {
    private static final String QR = TestHost.barcodeConfig("qr", "QR_CODE", "");

    private static boolean has(ViewGroup g, Class<?> type) {
        for (int i = 0; i < g.getChildCount(); i++) if (type.isInstance(g.getChildAt(i))) return true;
        return false;
    }

    private static String id(ViewPluginBase p, int i) {
        return p.children().get(i).id();
    }

    /** Job: two configs in turn give the camera values, flash view, plugin and feedback view each asks for. */
    @Test
    public void showsTheViewsAndPluginEachConfigAsksFor() throws Exception {
        Activity a = TestHost.activity();
        ScanView v = TestHost.scanView(a, "{cameraConfig: {captureResolution: '1080p', defaultCamera: 'FRONT', fallbackCameras: ['BACK'],"
                + " zoomRatio: 2}, flashConfig: {mode: 'auto'}, " + QR.substring(1));
        CameraConfig c = v.getCameraView().getPreferredCameraConfig();
        assertEquals(1920, c.getPreviewSize().getWidth());
        assertEquals(1080, c.getPreviewSize().getHeight());
        assertEquals(CameraInfo.CAMERA_FACING_FRONT, c.getLensFacing());
        assertEquals(List.of(CameraInfo.CAMERA_FACING_BACK), c.getFallbackLensFacings());
        assertEquals(2.0, c.getZoomRatio(), 0);
        assertTrue(has(v, FlashView.class));
        assertTrue(v.getScanViewPlugin() instanceof ScanViewPlugin);
        assertEquals("qr", id(v.getScanViewPlugin(), 0));
        assertTrue(has(v.getCameraView(), AnylineWebView.class));
        assertFalse(has(v, AnylineFeedbackView.class));

        v.init(new JSONObject("{flashConfig: {mode: 'none'}, viewPluginCompositeConfig: {id: 'c', viewPlugins: [{viewPluginConfig: "
                + "{pluginConfig: {id: 'a', barcodeConfig: {}}}}, {viewPluginConfig: {pluginConfig: {id: 'b', ocrConfig: {}}}}]}}"));
        TestHost.idle();
        assertNull(v.getFlashView());
        assertFalse(has(v, FlashView.class));
        assertTrue(v.getScanViewPlugin() instanceof ViewPluginComposite);
        assertEquals("b", id(v.getScanViewPlugin(), 1));

        v = TestHost.scanView(a, QR.replace("'rect'", "'animated_rect'"));
        assertTrue(has(v, AnylineFeedbackView.class));
        assertFalse(has(v.getCameraView(), AnylineWebView.class));
    }

    /** init(String) reads the config from the assets; a missing or non-JSON file fails as the code throws. */
    @Test
    public void configFilesAndDeprecatedSetters() throws Exception {
        ScanView v = TestHost.scanView(TestHost.activity(), QR);
        assertTrue(assertThrows(RuntimeException.class, () -> v.init("missing.json")).getCause() instanceof IOException);
        assertTrue(assertThrows(RuntimeException.class, () -> v.init("anyline/ui/index.html")).getCause() instanceof JSONException);
        assertTrue(assertThrows(RuntimeException.class, () -> v.setScanConfig("missing.json")).getCause().getCause() instanceof IOException);
        v.setScanConfig(new JSONObject("{}"));
        assertEquals("qr", id(v.getScanViewPlugin(), 0));
        v.init("barcode_config.json");
        assertEquals("barcode", id(v.getScanViewPlugin(), 0));
    }

    /** options.nativeBarcodeScanningFormats switches to native detection; an unknown name fails. */
    @Test
    public void nativeBarcodeFormats() throws Exception {
        ScanView v = TestHost.scanView(TestHost.activity(), QR);
        assertFalse(v.isNativeBarcodeDetectionEnabled());
        v.init(new JSONObject(QR.replace("}}}", "}}, options: {nativeBarcodeScanningFormats: ['QR_CODE']}}")));
        assertTrue(v.isNativeBarcodeDetectionEnabled());
        assertTrue(assertThrows(RuntimeException.class, () -> v.init(new JSONObject(QR.replace("}}}", "}}, options: {nativeBarcodeScanningFormats: ['QR']}}"))))
                .getCause() instanceof IllegalArgumentException);
    }

    /** The holder's new config makes ScanView build the new plugin, which scans again if the old one did. */
    @Test
    public void holderUpdateRebuildsThePluginAndRestoresScanning() throws Exception {
        ScanView v = TestHost.scanView(TestHost.activity(), QR);
        v.start();
        TestHost.pressLicenseDialogButton();
        ScanViewPlugin old = (ScanViewPlugin) v.getScanViewPlugin();
        v.getScanViewConfigHolder().updateScanViewConfig(new JSONObject(TestHost.barcodeConfig("b", "EAN_13", "")));
        TestHost.idle();
        ScanViewPlugin p = (ScanViewPlugin) v.getScanViewPlugin();
        assertEquals("b", p.id());
        assertTrue(p.isStarted());
        assertFalse(old.isStarted());
        v.stop();
        v.getScanViewConfigHolder().updateScanViewConfig(new JSONObject(QR));
        assertFalse(((ScanViewPlugin) v.getScanViewPlugin()).isStarted());
    }
}
