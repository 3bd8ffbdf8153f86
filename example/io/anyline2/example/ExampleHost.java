/*
 * Runs a Robolectric test that drives ScanActivity through a simulated back camera and prints what
 * the activity shows. main runs the test through JUnit and turns its outcome into the exit code.
 * run registers the camera, creates the activity and finishes the web view's page load. It then
 * confirms the dialog and feeds one drawn frame per barcode into the camera's preview callback.
 * frame builds each NV21 frame, and idle flushes the main looper between steps so that posted work
 * and result text take effect.
 */
package io.anyline2.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of the example, which Robolectric runs: it stands in for the device's back
 * camera, finishes the feedback page's load, presses the license dialog's button as a user would,
 * and shows the camera frames that hold barcodes. It prints what the Activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        // Running the class through JUnitCore, rather than calling run directly, lets the
        // RobolectricTestRunner set up the Android environment.
        org.junit.runner.Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Without this entry the shadow reports no cameras and CameraView cannot open one; id 0 is
        // what its back-facing search then returns.
        ShadowCamera.addCameraInfo(0, back);

        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        // Runs tasks posted to the main looper during setup, such as CameraView's requestLayout,
        // before the view tree is inspected.
        idle();
        ViewGroup cameraView = activity.scanView.getCameraView();
        for (int i = 0; i < cameraView.getChildCount(); i++) {
            View child = cameraView.getChildAt(i);
            if (child instanceof WebView) {
                // Robolectric loads no pages, so the client's page-finished callback is invoked by
                // hand.
                shadowOf((WebView) child).getWebViewClient().onPageFinished((WebView) child, "file:///android_asset/anyline/ui/index.html");
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The preview size that the camera view settled on is used so that each frame matches the
        // width and height onPreviewFrame expects.
        Camera camera = activity.scanView.getCameraView().cameraController.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        Object[][] shown = {{"https://example.com/ticket/42", BarcodeFormat.QR_CODE}, {"4006381333931", BarcodeFormat.EAN_13}};
        for (Object[] barcode : shown) {
            shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, (String) barcode[0], (BarcodeFormat) barcode[1]));
            // The pause gives work off the main thread time to deliver a result, and idle then
            // runs the setText that ScanActivity posts with runOnUiThread.
            Thread.sleep(500);
            idle();
            System.out.println("The activity shows: " + activity.resultView.getText());
        }
        controller.pause().stop().destroy();
    }

    /** An NV21 preview frame: white, with the barcode drawn in its center. */
    private static byte[] frame(int width, int height, String value, BarcodeFormat format) throws Exception {
        // Only the first width*height bytes, the luminance plane, are drawn on; the remaining
        // half-size chroma block stays at 255.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // With sizes of 0 the writer returns its smallest matrix.
        BitMatrix matrix = new MultiFormatWriter().encode(value, format, 0, 0);
        // The matrix is scaled to at most half the width and a third of the height, with a minimum
        // of 1: a 1280x720 frame and a 29-module matrix give min(22, 8) = 8, so the code covers
        // 232x232 px.
        int scale = Math.max(1, Math.min(width / 2 / matrix.getWidth(), height / 3 / matrix.getHeight()));
        int left = (width - matrix.getWidth() * scale) / 2;
        int top = (height - matrix.getHeight() * scale) / 2;
        for (int y = 0; y < matrix.getHeight() * scale; y++) {
            for (int x = 0; x < matrix.getWidth() * scale; x++) {
                if (matrix.get(x / scale, y / scale)) {
                    // A set module becomes a black block of scale x scale pixels.
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
