// Stands in for the scan engine's native bindings, which can't be had.
package io.anyline2.core;

/**
 * License state of the install. No license key exists and none is made, so it answers as for an
 * unlicensed install: the expiry popup is due and the watermark shows.
 */
public final class LicenseCheck {
    private static final LicenseCheck INSTANCE = new LicenseCheck();

    /** Whether a valid license key was found; the stand-in has no key to check. */
    private final boolean licensed = false;

    private LicenseCheck() {
    }

    public static LicenseCheck getInstance() {
        return INSTANCE;
    }

    /** @return whether the license expiry popup should be shown */
    public boolean showPopup() {
        return !licensed;
    }

    /** @return whether the watermark should be shown over the camera view */
    public boolean showWatermark() {
        return !licensed;
    }
}
