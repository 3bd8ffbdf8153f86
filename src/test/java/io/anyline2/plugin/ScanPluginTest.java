package io.anyline2.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.zxing.BarcodeFormat;

import io.anyline2.TestHost;
import io.anyline2.di.context.ContextProvider;
import io.anyline2.image.AnylineImage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanPluginTest {
    final List<String> events = new CopyOnWriteArrayList<>();
    AnylineImage busy;

    ScanPlugin plugin(String extra) throws Exception {
        ScanPlugin plugin = new ScanPlugin(new JSONObject(TestHost.barcodeConfig("qr", "QR_CODE", extra)));
        plugin.onStartReceived = ignored -> events.add("start");
        plugin.onStopReceived = ignored -> events.add("stop");
        plugin.scanInfoReceived = info -> events.add("info");
        plugin.visualFeedbackReceived = info -> events.add("feedback");
        plugin.runSkippedReceived = info -> events.add("skip");
        plugin.errorReceived = info -> events.add("error");
        plugin.resultReceived = result -> {
            events.add(result.getPluginResult().getBarcodeResult().getBarcodes().get(0).getValue());
            try {
                if (busy != null) plugin.processImage(busy);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        return plugin;
    }

    static AnylineImage image(String value) throws Exception {
        return new AnylineImage(TestHost.frame(value, BarcodeFormat.QR_CODE, 255), TestHost.FRAME_W, TestHost.FRAME_H);
    }

    /** Hands the plugin an image of the value and waits, 5 s at most, until it is released. */
    static AnylineImage scan(ScanPlugin plugin, String value) throws Exception {
        AnylineImage image = image(value);
        plugin.processImage(image);
        for (long deadline = System.currentTimeMillis() + 5000; !image.isReleased() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(10);
        }
        assertTrue(image.isReleased());
        return image;
    }

    static Context context() {
        ContextProvider.setInstance(RuntimeEnvironment.getApplication());
        return ContextProvider.getInstance();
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
        assertEquals(List.of("start", "info", "feedback", "first", "info", "skip", "info", "feedback", "second"), events);
    }

    /** cancelOnResult stops after the first result; images sent while stopped are released unscanned. */
    @Test
    public void cancelOnResultStopsAndStoppedPluginReleasesImages() throws Exception {
        ScanPlugin plugin = plugin(", cancelOnResult: true");
        scan(plugin, "early");
        plugin.start();
        scan(plugin, "first");
        assertFalse(plugin.isStarted());
        scan(plugin, "second");
        assertEquals(List.of("start", "info", "feedback", "stop", "first"), events);
    }

    /** An OCR plugin copies its models and custom command file from the app's assets into the asset path. */
    @Test
    public void ocrCopiesModelsFromAssets() throws Exception {
        File assets = new File(context().getFilesDir(), "anyline/assets");
        RuntimeException missing = assertThrows(RuntimeException.class, () -> new ScanPlugin(new JSONObject(
                "{viewPluginConfig: {pluginConfig: {id: 'o', ocrConfig: {models: ['x.any']}}}}")));
        assertTrue(missing.getCause() instanceof IOException);
        assertTrue(new File(assets, "trained_models").isDirectory());
        new ScanPlugin(new JSONObject(
                "{viewPluginConfig: {pluginConfig: {id: 'o', ocrConfig: {customCmdFile: 'anyline/ui/index.html'}}}}"));
        assertTrue(new File(assets, "index.html").length() > 0);
    }
}
