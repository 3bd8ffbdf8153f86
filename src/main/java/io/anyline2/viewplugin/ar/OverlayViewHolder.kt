/*
 * Pairs one overlay view with its optional config; only code in this module can reassign the view.
 */
package io.anyline2.viewplugin.ar

import android.view.View
import io.anyline.plugin.config.OverlayConfig

open class OverlayViewHolder(overlayView: View?, val overlayConfig: OverlayConfig?) {
    /**
     * BarcodeOverlayView.remove sets this to null, so readers must handle null.
     */
    var view: View? = overlayView
        internal set
}
