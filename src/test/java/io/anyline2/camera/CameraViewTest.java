/*
 * Robolectric tests of a ScanView's camera side, each built through TestHost from a one-plugin
 * barcode config plus extra top-level keys. They check what reaches the shadow camera (camera id,
 * zoom index, picture size, torch), how the preview is laid out for a view size and crop gravity,
 * how frames are turned for image subscribers, and which barcodes get delivered. TestHost.feed
 * waits for each frame's scan, so lists read after a feed are complete.
 */
package io.anyline2.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.Button;
import com.google.zxing.BarcodeFormat;
import io.anyline2.TestHost;
import io.anyline2.view.BrightnessHelper.BrightnessFeedback;
import io.anyline2.view.ScanView;
import io.anyline2.viewplugin.ScanViewPlugin;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    /**
     * barcodeConfig's string ends with the brace that closes the whole object; cutting it off lets
     * topLevel, which starts with a comma, add keys beside viewPluginConfig before the brace is
     * put back.
     */
    static ScanView scanViewWith(String format, String topLevel) throws Exception {
        String config = TestHost.barcodeConfig("p", format, "");
        return TestHost.scanView(TestHost.activity(), config.substring(0, config.length() - 1) + topLevel + "}");
    }
    /**
     * The cast holds because the config has a single viewPluginConfig, and the list accepts
     * additions from a thread other than the test's. Results only come once the license dialog is
     * answered, so the button is pressed here.
     */
    static List<String> startScanning(ScanView view) {
        List<String> results = new CopyOnWriteArrayList<>();
        ((ScanViewPlugin) view.getScanViewPlugin()).resultReceived = result -> results.add(TestHost.value(result));
        view.start();
        TestHost.pressLicenseDialogButton();
        return results;
    }
    static String layout(CameraView view, int width, int height, int gravity) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.setPreviewCropGravity(gravity);
        return view.layoutLeft + "," + view.layoutTop + "," + view.layoutRight + "," + view.layoutBottom + "," + view.getScale() + "," + view.getScaleWidth();
    }
    /**
     * Each frame is fed and awaited before the next, so count is the number of frames in a row
     * that the brightness logic sees.
     */
    static void feedFrames(ScanView view, String content, int luma, int count) throws Exception {
        for (int i = 0; i < count; i++) TestHost.feed(view, TestHost.frame(content, BarcodeFormat.QR_CODE, luma));
    }
    /** Job: the config's camera, zoom and picture size reach the camera; a pinch zooms. */
    @Test public void configuredCameraOpensZoomedAndPinchZooms() throws Exception {
        // TestHost.activity() registers the back camera as id 0; this adds a front camera as id 1
        // for defaultCamera 'FRONT'.
        var front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        var parameters = Camera.open(1).getParameters();
        // Zoom index 1 has ratio 200, which zoomRatio 2 selects, and index 2 (ratio 400) is the
        // most; 640x480 gives '480p' its match, so the check reads camera 1, zoom 1, height 480.
        parameters.unflatten(parameters.flatten() + ";zoom-supported=true;zoom-ratios=100,200,400;max-zoom=2;picture-size-values=640x480,1280x720");
        var view = scanViewWith("QR_CODE", ",cameraConfig: {defaultCamera: 'FRONT', zoomRatio: 2, zoomGesture: true, pictureResolution: '480p'}").getCameraView();
        var opened = view.cameraController.getCamera().getParameters();
        assertEquals("1,1,480", ShadowCamera.getLastOpenedCameraId() + "," + opened.getZoom() + "," + opened.getPictureSize().height);
        MotionEvent.PointerCoords[] fingers = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Finger 1 moves from x 300 to 600, which doubles the span; the expected zoom afterwards
        // is index 2, the maximum.
        for (int span : new int[] {300, 600}) {
            fingers[1].x = span;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, new int[] {0, 1}, fingers, 0, 1, 1, 0, 0, 0, 0));
        }
        assertEquals(2, opened.getZoom());
    }
    /** Job: frame geometry follows preview, orientation, view, gravity. */
    @Test public void frameGeometryFollowsPreviewAndView() throws Exception {
        var view = scanViewWith("QR_CODE", "").getCameraView();
        // The frame is 640x480. For 1280x300 the scale is 1280/640 = 2, giving a 1280x960 preview:
        // gravity 0 centers it (top (300-960)/2 = -330), 1 aligns its top, 2 its bottom (top
        // 300-960 = -660). For 760x720 the scale is max(760/640, 720/480) = 1.5, so 960x720
        // centered gives left -100.
        assertEquals("640x480", view.getFrameWidth() + "x" + view.getFrameHeight());
        assertEquals("0,-330,1280,630,2.0,2.0", layout(view, 1280, 300, 0));
        assertEquals("0,0,1280,960,2.0,2.0", layout(view, 1280, 300, 1));
        assertEquals("0,-660,1280,300,2.0,2.0", layout(view, 1280, 300, 2));
        assertEquals("-100,0,860,720,1.5,1.5", layout(view, 760, 720, 0));
        var activity = TestHost.activity();
        var info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        var scanView = TestHost.scanView(activity, TestHost.barcodeConfig("p", "QR_CODE", ""));
        String[] published = {""};
        scanView.getCameraView().getImageProvider().subscribe(image -> published[0] = image.getWidth() + "x" + image.getHeight() + "," + image.getBuffer()[479]);
        // A white frame whose only dark byte marks the pixel at (0,0).
        byte[] white = TestHost.frame(null, null, 255);
        white[0] = 0;
        TestHost.feed(scanView, white);
        // With orientation 90 the image is 480x640, and that pixel lands at byte 479, the end of
        // the first row, as a clockwise quarter turn places it.
        assertEquals("480x640,0", published[0]);
    }
    /** Job: manual mode: taps switch the torch, darkness does not. */
    @Test public void flashButtonTogglesTheTorch() throws Exception {
        var view = scanViewWith("QR_CODE", ",flashConfig: {mode: 'manual'}");
        var controller = view.getCameraView().cameraController;
        var button = (Button) view.getFlashView().getChildAt(0);
        int offColor = button.getCurrentTextColor();
        button.performClick();
        assertTrue(controller.isTorchOn());
        assertNotEquals(offColor, button.getCurrentTextColor());
        button.performClick();
        assertFalse(controller.isTorchOn());
        startScanning(view);
        // Three dark frames give TOO_DARK, yet in manual mode the torch stays off.
        feedFrames(view, null, 10, 3);
        assertEquals(BrightnessFeedback.TOO_DARK, view.getBrightnessFeedBack());
        assertFalse(controller.isTorchOn());
    }
    /** Job: auto mode: 3 dark frames in a row turn the torch on, 3 bright off. */
    @Test public void autoFlashFollowsConsecutiveBrightness() throws Exception {
        var view = scanViewWith("QR_CODE", ",flashConfig: {mode: 'auto'}");
        var controller = view.getCameraView().cameraController;
        startScanning(view);
        // Two dark frames, then a mid-gray one that breaks the run, then two dark: no run of three
        // yet. The next dark frame makes three.
        feedFrames(view, null, 10, 2);
        feedFrames(view, null, 128, 1);
        feedFrames(view, null, 10, 2);
        assertFalse(controller.isTorchOn());
        feedFrames(view, null, 10, 1);
        assertTrue(controller.isTorchOn());
        // Two bright frames leave the torch on; the third in a row switches it off and reports
        // TOO_BRIGHT.
        feedFrames(view, null, 255, 2);
        assertTrue(controller.isTorchOn());
        feedFrames(view, null, 255, 1);
        assertEquals(BrightnessFeedback.TOO_BRIGHT, view.getBrightnessFeedBack());
        assertFalse(controller.isTorchOn());
    }
    /** Job: native detection delivers listed formats until stop. */
    @Test public void nativeBarcodeDetectionDeliversListedFormats() throws Exception {
        var view = scanViewWith("EAN_13", ",options: {nativeBarcodeScanningFormats: ['QR_CODE']}");
        var results = startScanning(view);
        TestHost.feed(view, TestHost.frame("5901234123457", BarcodeFormat.EAN_13, 255));
        feedFrames(view, "q", 255, 1);
        view.stop();
        feedFrames(view, "r", 255, 1);
        // Only 'q' is expected: the EAN-13 frame adds nothing, and 'r', fed after stop, is not
        // delivered.
        assertEquals(List.of("q"), results);
    }
}
