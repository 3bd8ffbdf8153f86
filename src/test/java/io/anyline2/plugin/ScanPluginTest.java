package io.anyline2.plugin;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.zxing.BarcodeFormat;

import io.anyline2.TestHost;
import io.anyline2.core.ArgumentException;
import io.anyline2.di.context.ContextProvider;
import io.anyline2.image.AnylineImage;
import io.anyline2.legacy.trainer.AssetContext;
import io.anyline2.model.ALRect;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanPluginTest {
    final List<String> ev = new CopyOnWriteArrayList<>();
    AnylineImage busy;

    ScanPlugin plugin(String extra) throws Exception {
        ScanPlugin p = new ScanPlugin(new JSONObject(TestHost.barcodeConfig("qr", "QR_CODE", extra)));
        p.onStartReceived = v -> ev.add("start");
        p.onStopReceived = v -> ev.add("stop");
        p.scanInfoReceived = j -> ev.add("info");
        p.visualFeedbackReceived = j -> ev.add("fb");
        p.runSkippedReceived = j -> ev.add("skip");
        p.errorReceived = j -> ev.add("error");
        p.resultReceived = r -> {
            ev.add(r.getPluginResult().getBarcodeResult().getBarcodes().get(0).getValue());
            try {
                if (busy != null) p.processImage(busy);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        return p;
    }

    static AnylineImage img(String value) throws Exception {
        return new AnylineImage(TestHost.frame(value, BarcodeFormat.QR_CODE, 255), TestHost.FRAME_W, TestHost.FRAME_H);
    }

    static AnylineImage scan(ScanPlugin p, String value) throws Exception {
        AnylineImage i = img(value);
        p.processImage(i);
        for (int t = 0; t < 500 && !i.isReleased(); t++) Thread.sleep(10);
        assertTrue(i.isReleased());
        return i;
    }

    static Context ctx() {
        ContextProvider.setInstance(RuntimeEnvironment.getApplication());
        return ContextProvider.getInstance();
    }

    /** Images the app hands a started plugin are scanned one at a time; one sent while a frame is scanned is dropped. */
    @Test
    public void scansHandedImagesAndDropsThoseSentWhileBusy() throws Exception {
        ScanPlugin p = plugin("");
        p.start();
        busy = img("queued");
        scan(p, "first");
        assertTrue(busy.isReleased());
        busy = null;
        scan(p, null);
        scan(p, "second");
        assertEquals(List.of("start", "info", "fb", "first", "info", "skip", "info", "fb", "second"), ev);
    }

    /** cancelOnResult stops after the first result; images sent while stopped are released unscanned. */
    @Test
    public void cancelOnResultStopsAndStoppedPluginReleasesImages() throws Exception {
        ScanPlugin p = plugin(", cancelOnResult: true");
        assertTrue(scan(p, "early").isReleased());
        p.start();
        scan(p, "first");
        assertFalse(p.isStarted());
        scan(p, "second");
        assertEquals(List.of("start", "info", "fb", "stop", "first"), ev);
    }

    /** The region of interest is kept and only it is scanned. */
    @Test
    public void regionOfInterestIsHonoured() throws Exception {
        ScanPlugin p = plugin("");
        p.setRegionOfInterest(new ALRect(0, 10, 100, 150));
        ALRect r = p.getRegionOfInterest();
        assertArrayEquals(new int[]{0, 10, 100, 150}, new int[]{r.x, r.y, r.right, r.bottom});
        p.start();
        scan(p, "first");
        assertEquals(List.of("start", "info", "skip"), ev);
    }

    /** After dispose no events are delivered. */
    @Test
    public void disposeStopsEvents() throws Exception {
        ScanPlugin p = plugin("");
        p.start();
        p.dispose();
        ev.clear();
        p.processImage(img("first"));
        Thread.sleep(300);
        assertEquals(List.of(), ev);
    }

    /** An OCR plugin copies its models and custom command file from the app's assets into the asset path. */
    @Test
    public void ocrCopiesModelsFromAssets() throws Exception {
        File dir = new File(ctx().getFilesDir(), "anyline/assets");
        RuntimeException e = assertThrows(RuntimeException.class, () -> new ScanPlugin(new JSONObject(
                "{viewPluginConfig: {pluginConfig: {id: 'o', ocrConfig: {models: ['x.any']}}}}")));
        assertTrue(e.getCause() instanceof IOException);
        assertTrue(new File(dir, "trained_models").isDirectory());
        new ScanPlugin(new JSONObject(
                "{viewPluginConfig: {pluginConfig: {id: 'o', ocrConfig: {customCmdFile: 'anyline/ui/index.html'}}}}"));
        assertTrue(new File(dir, "index.html").length() > 0);
    }

    /** With an AssetContext the project's reporting values reach the engine, which rejects invalid ones. */
    @Test
    public void reportingValuesReachTheEngine() throws Exception {
        File dir = new File(ctx().getFilesDir(), "anyline/projects/p");
        dir.mkdirs();
        Files.writeString(new File(dir, "reportingValues.json").toPath(), "not json");
        JSONObject config = new JSONObject(TestHost.barcodeConfig("qr", "QR_CODE", ""));
        assertThrows(ArgumentException.class, () -> new ScanPlugin(config, new AssetContext("p")));
        new ScanPlugin(config, new AssetContext("q"));
    }
}
