package io.anyline2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import io.anyline2.view.AnylineWebView;
import io.anyline2.view.ScanView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do as the host: the camera device, the page load, a user's taps, and frames. */
public final class TestHost {
    public static final int FRAME_W = 640, FRAME_H = 480;

    public static String barcodeConfig(String id, String format, String extra) {
        return "{viewPluginConfig: {pluginConfig: {id: '" + id + "', barcodeConfig: {barcodeFormats: ['" + format + "']}"
                + extra + "}, cutoutConfig: {ratioFromSize: {width: 2, height: 1}}, scanFeedbackConfig: {style: 'rect'}}}";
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
        ViewGroup cameraView = scanView.getCameraView();
        for (int i = 0; i < cameraView.getChildCount(); i++) {
            View child = cameraView.getChildAt(i);
            if (child instanceof AnylineWebView) {
                shadowOf((AnylineWebView) child).getWebViewClient()
                        .onPageFinished((AnylineWebView) child, "file:///android_asset/anyline/ui/index.html");
            }
        }
        idle();
        return scanView;
    }

    public static void pressLicenceDialogButton() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An NV21 frame, white, with the barcode drawn in its center (null: no barcode). */
    public static byte[] frame(String value, BarcodeFormat format, int luma) throws Exception {
        byte[] nv21 = new byte[FRAME_W * FRAME_H * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) luma);
        if (value != null) {
            BitMatrix m = new MultiFormatWriter().encode(value, format, 0, 0);
            int s = Math.max(1, 120 / Math.max(m.getWidth(), m.getHeight()));
            int x0 = (FRAME_W - m.getWidth() * s) / 2, y0 = (FRAME_H - m.getHeight() * s) / 2;
            for (int y = 0; y < m.getHeight() * s; y++) {
                for (int x = 0; x < m.getWidth() * s; x++) {
                    if (m.get(x / s, y / s)) nv21[(y0 + y) * FRAME_W + x0 + x] = 0;
                }
            }
        }
        return nv21;
    }

    /** Shows the frame to the camera and waits until the plugins have scanned it. */
    public static void feed(ScanView scanView, byte[] frame) throws InterruptedException {
        shadowOf(scanView.getCameraView().cameraController.getCamera()).invokePreviewCallback(frame);
        Thread.sleep(100);
        for (int i = 0; i < 100 && scanView.getScanViewPlugin().getFirstActiveScanViewPlugin().scanPlugin.isRunning(); i++) {
            Thread.sleep(20);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
