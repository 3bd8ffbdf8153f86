package io.anyline2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import io.anyline2.view.AnylineWebView;
import io.anyline2.view.ScanView;
import io.anyline2.viewplugin.ScanViewPlugin;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do as the host: the camera device, the page load, a user's taps, and frames. */
public final class TestHost {
    public static final int FRAME_W = 640, FRAME_H = 480;
    public static final String PAGE = "file:///android_asset/anyline/ui/index.html";

    public static String barcodeConfig(String id, String format, String extra) {
        return "{viewPluginConfig: {pluginConfig: {id: '" + id + "', barcodeConfig: {barcodeFormats: ['" + format + "']}"
                + extra + "}, cutoutConfig: {ratioFromSize: {width: 2, height: 1}}, scanFeedbackConfig: {style: 'rect'}}}";
    }

    /** The value of the result's first barcode. */
    public static String value(ScanResult result) {
        return result.getPluginResult().getBarcodeResult().getBarcodes().get(0).getValue();
    }

    public static Activity activity() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A ScanView on screen, set up from the config, with its feedback page loaded. */
    public static ScanView scanView(Activity activity, String config) throws Exception {
        ScanView scanView = new ScanView(activity);
        activity.setContentView(scanView);
        scanView.init(new JSONObject(config));
        idle();
        AnylineWebView webView = child(scanView.getCameraView(), AnylineWebView.class);
        if (webView != null) shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        idle();
        return scanView;
    }

    /** The group's first child of the type; null when it has none. */
    public static <T> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        return null;
    }

    public static void pressLicenseDialogButton() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An NV21 frame, white, with the barcode drawn in its center (null: no barcode). */
    public static byte[] frame(String value, BarcodeFormat format, int luma) throws Exception {
        byte[] nv21 = new byte[FRAME_W * FRAME_H * 3 / 2];
        Arrays.fill(nv21, (byte) luma);
        if (value != null) {
            BitMatrix matrix = new MultiFormatWriter().encode(value, format, 0, 0);
            int scale = Math.max(1, 120 / Math.max(matrix.getWidth(), matrix.getHeight()));
            int left = (FRAME_W - matrix.getWidth() * scale) / 2, top = (FRAME_H - matrix.getHeight() * scale) / 2;
            for (int y = 0; y < matrix.getHeight() * scale; y++) {
                for (int x = 0; x < matrix.getWidth() * scale; x++) {
                    if (matrix.get(x / scale, y / scale)) nv21[(top + y) * FRAME_W + left + x] = 0;
                }
            }
        }
        return nv21;
    }

    /** Shows the frame to the camera and waits, 5 s at most, until each plugin has ended its scan of it. */
    public static void feed(ScanView scanView, byte[] frame) throws Exception {
        shadowOf(scanView.getCameraView().cameraController.getCamera()).invokePreviewCallback(frame);
        for (ScanViewPlugin plugin : scanView.getScanViewPlugin().children()) {
            awaitWorker(plugin.scanPlugin, "executor");
            awaitWorker(plugin, "nativeBarcodeExecutor");
        }
        idle();
    }

    /** A scan path's private single-thread executor has ended the frame's scan once a task queued behind it ran. */
    private static void awaitWorker(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(owner);
        Future<?> marker;
        try {
            marker = worker == null ? null : worker.submit(() -> { });
        } catch (RejectedExecutionException stopped) {
            return;
        }
        for (long deadline = System.currentTimeMillis() + 5000; marker != null && !marker.isDone() && !worker.isTerminated(); Thread.sleep(5)) {
            assertTrue("the frame's scan did not end in time", System.currentTimeMillis() < deadline);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
