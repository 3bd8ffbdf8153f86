package io.anyline2.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user that the SDK runs without a valid license.
 */
public final class LicenseExpirationHelper {

    private LicenseExpirationHelper() {
    }

    /**
     * Shows a non-cancelable dialog whose only button dismisses it and calls the listener.
     */
    public static void showExpirationDialog(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle("No valid license")
                .setMessage("No valid license is present. The SDK runs unlicensed.")
                .setCancelable(false)
                .setPositiveButton("OK", listener)
                .show();
    }
}
