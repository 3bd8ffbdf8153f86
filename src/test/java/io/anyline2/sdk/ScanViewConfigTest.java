package io.anyline2.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import io.anyline2.TestHost;
import io.anyline2.view.AnylineFeedbackView;
import io.anyline2.view.AnylineWebView;
import io.anyline2.view.FlashView;
import io.anyline2.view.ScanView;
import io.anyline2.viewplugin.ScanViewPlugin;
import io.anyline2.viewplugin.ViewPluginBase;
import io.anyline2.viewplugin.ViewPluginComposite;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanViewConfigTest {
    private static final String QR = TestHost.barcodeConfig("qr", "QR_CODE", "");

    private static boolean hasChild(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) if (type.isInstance(group.getChildAt(i))) return true;
        return false;
    }

    private static String childId(ViewPluginBase plugin, int index) {
        return plugin.children().get(index).id();
    }

    /** Job: two configs in turn give the flash view, plugin and feedback view each asks for. */
    @Test
    public void showsTheViewsAndPluginEachConfigAsksFor() throws Exception {
        Activity activity = TestHost.activity();
        ScanView view = TestHost.scanView(activity, "{flashConfig: {mode: 'auto'}, " + QR.substring(1));
        assertTrue(hasChild(view, FlashView.class));
        assertTrue(view.getScanViewPlugin() instanceof ScanViewPlugin);
        assertEquals("qr", childId(view.getScanViewPlugin(), 0));
        assertTrue(hasChild(view.getCameraView(), AnylineWebView.class));
        assertFalse(hasChild(view, AnylineFeedbackView.class));

        view.init(new JSONObject("{flashConfig: {mode: 'none'}, viewPluginCompositeConfig: {id: 'c', viewPlugins: [{viewPluginConfig: "
                + "{pluginConfig: {id: 'a', barcodeConfig: {}}}}, {viewPluginConfig: {pluginConfig: {id: 'b', ocrConfig: {}}}}]}}"));
        TestHost.idle();
        assertNull(view.getFlashView());
        assertFalse(hasChild(view, FlashView.class));
        assertTrue(view.getScanViewPlugin() instanceof ViewPluginComposite);
        assertEquals("b", childId(view.getScanViewPlugin(), 1));

        view = TestHost.scanView(activity, QR.replace("'rect'", "'animated_rect'"));
        assertTrue(hasChild(view, AnylineFeedbackView.class));
        assertFalse(hasChild(view.getCameraView(), AnylineWebView.class));
    }

    /** init(String) reads the config from the assets; a missing or non-JSON file fails as the code throws. */
    @Test
    public void configFilesAndDeprecatedSetters() throws Exception {
        ScanView view = TestHost.scanView(TestHost.activity(), QR);
        assertTrue(assertThrows(RuntimeException.class, () -> view.init("missing.json")).getCause() instanceof IOException);
        assertTrue(assertThrows(RuntimeException.class, () -> view.init("anyline/ui/index.html")).getCause() instanceof JSONException);
        assertTrue(assertThrows(RuntimeException.class, () -> view.setScanConfig("missing.json")).getCause().getCause() instanceof IOException);
        view.setScanConfig(new JSONObject("{}"));
        assertEquals("qr", childId(view.getScanViewPlugin(), 0));
        view.init("barcode_config.json");
        assertEquals("barcode", childId(view.getScanViewPlugin(), 0));
    }

    /** An unknown name in options.nativeBarcodeScanningFormats fails. */
    @Test
    public void nativeBarcodeFormats() throws Exception {
        ScanView view = TestHost.scanView(TestHost.activity(), QR);
        assertTrue(assertThrows(RuntimeException.class, () -> view.init(new JSONObject(QR.replace("}}}", "}}, options: {nativeBarcodeScanningFormats: ['QR']}}"))))
                .getCause() instanceof IllegalArgumentException);
    }

    /** The holder's new config makes ScanView build the new plugin, which scans again if the old one did. */
    @Test
    public void holderUpdateRebuildsThePluginAndRestoresScanning() throws Exception {
        ScanView view = TestHost.scanView(TestHost.activity(), QR);
        view.start();
        TestHost.pressLicenseDialogButton();
        ScanViewPlugin old = (ScanViewPlugin) view.getScanViewPlugin();
        view.getScanViewConfigHolder().updateScanViewConfig(new JSONObject(TestHost.barcodeConfig("b", "EAN_13", "")));
        TestHost.idle();
        ScanViewPlugin plugin = (ScanViewPlugin) view.getScanViewPlugin();
        assertEquals("b", plugin.id());
        assertTrue(plugin.isStarted());
        assertFalse(old.isStarted());
        view.stop();
        view.getScanViewConfigHolder().updateScanViewConfig(new JSONObject(QR));
        assertFalse(((ScanViewPlugin) view.getScanViewPlugin()).isStarted());
    }
}
