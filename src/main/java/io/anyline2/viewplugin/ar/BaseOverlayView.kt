package io.anyline2.viewplugin.ar

/** An overlay that follows one [VisibleBarcode]; it goes away once it has none. */
abstract class BaseOverlayView(private var overlayBarcode: VisibleBarcode?) {

    /** Set to true to have the overlay's views rebuilt (onCreate again) after the next update. */
    var invalidated = false

    fun setVisibleOverlay(visibleBarcode: VisibleBarcode?) {
        overlayBarcode = visibleBarcode
    }

    open fun shouldBeRemoved(): Boolean = overlayBarcode == null
}
