/*
 * Shows a scan view set up from a config asset with a text line laid over it. Each result's
 * barcodes are written into that line as "FORMAT: value" pairs joined by ", ". The view is started
 * and stopped with the activity's resume and pause.
 */
package io.anyline2.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.anyline2.Barcode;
import io.anyline2.view.ScanView;
import io.anyline2.viewplugin.ScanViewPlugin;

/**
 * The app's part of the example: a ScanView from the barcode config in the app's assets, and a
 * line of text that shows the values of each result's barcodes.
 */
public class ScanActivity extends Activity {

    /**
     * Package-private so the example host can reach the camera view and read the shown text.
     */
    ScanView scanView;
    TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        scanView = new ScanView(this);
        resultView = new TextView(this);
        root.addView(scanView);
        // Added after the scan view, so the FrameLayout draws it on top, pinned to the top edge.
        root.addView(resultView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);

        scanView.init("barcode_config.json");
        ((ScanViewPlugin) scanView.getScanViewPlugin()).resultReceived = result -> {
            StringBuilder values = new StringBuilder();
            for (Barcode barcode : result.getPluginResult().getBarcodeResult().getBarcodes()) {
                // The separator is skipped for the first entry, so two barcodes give "A: x, B: y".
                values.append(values.length() == 0 ? "" : ", ").append(barcode.getFormat()).append(": ").append(barcode.getValue());
            }
            // The text is set through runOnUiThread, so it lands on the main thread whichever
            // thread delivers the result.
            runOnUiThread(() -> resultView.setText(values));
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanView.start();
    }

    @Override
    protected void onPause() {
        // The scan view is stopped before super.onPause, while the activity is still fully
        // resumed.
        scanView.stop();
        super.onPause();
    }
}
