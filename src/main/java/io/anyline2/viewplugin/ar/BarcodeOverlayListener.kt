package io.anyline2.viewplugin.ar

/** Simple overlay listener for scanned [VisibleBarcode]'s */
abstract class BarcodeOverlayListener {

    /**
     * Time before [VisibleBarcode]'s are removed from view, if no new barcode results have been provided.
     * Defaults to 1000ms
     */
    var clearTimeoutMills: Long = 1000
        /**
         * Values from 500 to 5000 inclusive are accepted; anything else throws and leaves the
         * previous value in place.
         */
        @Throws(Exception::class)
        set(value) {
            if (value in 500..5000) {
                field = value
            } else {
                throw Exception("clearTimeoutMills must be between 500ms and 5s")
            }
        }

    /** Called once for the initial creation of [BarcodeOverlayView] */
    abstract fun onCreate(barcodeOverlayView: BarcodeOverlayView): List<OverlayViewHolder>

    /** Called on each iteration of [VisibleBarcode]'s */
    open fun onUpdate(viewHolders: List<OverlayViewHolder>, barcodeOverlayView: BarcodeOverlayView) {}

    /** Called on removal of [BarcodeOverlayView] */
    open fun onRemove(viewHolders: List<OverlayViewHolder>, barcodeOverlayView: BarcodeOverlayView) {}
}
