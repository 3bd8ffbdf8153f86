package io.anyline2.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;

import io.anyline2.ScanResult;
import io.anyline2.TestHost;
import io.anyline2.viewplugin.ScanViewPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanViewTest {

    @Test
    public void scansTheBarcodesOfCameraFramesAfterTheLicenseDialog() throws Exception {
        Activity activity = TestHost.activity();
        ScanView scanView = TestHost.scanView(activity, TestHost.barcodeConfig("qr", "QR_CODE", ""));
        List<String> values = new ArrayList<>();
        ((ScanViewPlugin) scanView.getScanViewPlugin()).resultReceived =
                result -> values.add(((ScanResult) result).getPluginResult().getBarcodeResult().getBarcodes().get(0).getValue());

        scanView.start();
        TestHost.feed(scanView, TestHost.frame("first", BarcodeFormat.QR_CODE, 255));
        assertEquals(List.of(), values);

        TestHost.pressLicenseDialogButton();
        TestHost.feed(scanView, TestHost.frame("first", BarcodeFormat.QR_CODE, 255));
        TestHost.feed(scanView, TestHost.frame(null, null, 255));
        TestHost.feed(scanView, TestHost.frame("second", BarcodeFormat.QR_CODE, 255));
        assertEquals(List.of("first", "second"), values);
    }
}
