package io.anyline2.camera;

import static io.anyline2.TestHost.*;
import static org.junit.Assert.*;

import android.hardware.Camera;
import android.widget.Button;
import com.google.zxing.BarcodeFormat;
import io.anyline2.ScanResult;
import static io.anyline2.view.BrightnessHelper.BrightnessFeedback.*;
import io.anyline2.view.ScanView;
import io.anyline2.viewplugin.ScanViewPlugin;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    static ScanView view(String format, String top) throws Exception {
        String c = barcodeConfig("p", format, "");
        return scanView(activity(), c.substring(0, c.length() - 1) + top + "}");
    }
    static List<String> go(ScanView sv) {
        List<String> v = Collections.synchronizedList(new ArrayList<>());
        ((ScanViewPlugin) sv.getScanViewPlugin()).resultReceived =
                r -> v.add(((ScanResult) r).getPluginResult().getBarcodeResult().getBarcodes().get(0).getValue());
        sv.start();
        pressLicenseDialogButton();
        return v;
    }
    static String at(CameraView cv, int w, int h, int g) {
        cv.measure(w | 1 << 30, h | 1 << 30);
        cv.layout(0, 0, w, h);
        cv.setPreviewCropGravity(g);
        return cv.layoutLeft + "," + cv.layoutTop + "," + cv.layoutRight + "," + cv.layoutBottom + "," + cv.getScale() + "," + cv.getScaleWidth();
    }
    static void put(ScanView sv, String c, int l, int n) throws Exception {
        for (int i = 0; i < n; i++) feed(sv, frame(c, BarcodeFormat.QR_CODE, l));
    }
    /** Job: frames reach the plugin while started only. */
    @Test public void framesReachThePluginOnlyWhileStarted() throws Exception {
        var sv = view("QR_CODE", "");
        var v = go(sv);
        put(sv, "a", 255, 1);
        sv.stop();
        put(sv, "b", 255, 1);
        sv.start();
        put(sv, "c", 255, 1);
        assertEquals(List.of("a", "c"), v);
    }
    /** Job: frame geometry follows preview, orientation, view, gravity. */
    @Test public void frameGeometryFollowsPreviewAndView() throws Exception {
        var cv = view("QR_CODE", "").getCameraView();
        assertEquals("640x480", cv.getFrameWidth() + "x" + cv.getFrameHeight());
        assertEquals("0,-330,1280,630,2.0,2.0", at(cv, 1280, 300, 0));
        assertEquals("0,0,1280,960,2.0,2.0", at(cv, 1280, 300, 1));
        assertEquals("0,-660,1280,300,2.0,2.0", at(cv, 1280, 300, 2));
        assertEquals("-100,0,860,720,1.5,1.5", at(cv, 760, 720, 0));
        var a = activity();
        var info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        var sv = scanView(a, barcodeConfig("p", "QR_CODE", ""));
        String[] s = {""};
        sv.getCameraView().getImageProvider().subscribe(i -> s[0] = i.getWidth() + "x" + i.getHeight() + "," + i.getBuffer()[479]);
        byte[] f = frame(null, null, 255);
        f[0] = 0;
        feed(sv, f);
        assertEquals("480x640,0", s[0]);
    }
    /** Job: manual mode: taps switch the torch, darkness does not. */
    @Test public void flashButtonTogglesTheTorch() throws Exception {
        var sv = view("QR_CODE", ",flashConfig: {mode: 'manual'}");
        var cc = sv.getCameraView().cameraController;
        var b = (Button) sv.getFlashView().getChildAt(0);
        int o = b.getCurrentTextColor();
        b.performClick();
        assertTrue(cc.isTorchOn());
        assertNotEquals(o, b.getCurrentTextColor());
        b.performClick();
        assertFalse(cc.isTorchOn());
        go(sv);
        put(sv, null, 10, 3);
        assertEquals(TOO_DARK, sv.getBrightnessFeedBack());
        assertFalse(cc.isTorchOn());
    }
    /** Job: auto mode: 3 dark frames in a row turn the torch on, 3 bright off. */
    @Test public void autoFlashFollowsConsecutiveBrightness() throws Exception {
        var sv = view("QR_CODE", ",flashConfig: {mode: 'auto'}");
        var cc = sv.getCameraView().cameraController;
        go(sv);
        put(sv, null, 10, 2);
        put(sv, null, 128, 1);
        put(sv, null, 10, 2);
        assertFalse(cc.isTorchOn());
        put(sv, null, 10, 1);
        assertTrue(cc.isTorchOn());
        put(sv, null, 255, 2);
        assertTrue(cc.isTorchOn());
        put(sv, null, 255, 1);
        assertEquals(TOO_BRIGHT, sv.getBrightnessFeedBack());
        assertFalse(cc.isTorchOn());
    }
    /** Job: native detection delivers listed formats until stop. */
    @Test public void nativeBarcodeDetectionDeliversListedFormats() throws Exception {
        var sv = view("EAN_13", ",options: {nativeBarcodeScanningFormats: ['QR_CODE']}");
        var v = go(sv);
        feed(sv, frame("5901234123457", BarcodeFormat.EAN_13, 255));
        put(sv, "q", 255, 1);
        sv.stop();
        put(sv, "r", 255, 1);
        assertEquals(List.of("q"), v);
    }
}
