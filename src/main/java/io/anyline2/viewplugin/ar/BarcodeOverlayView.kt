package io.anyline2.viewplugin.ar

/** Provides a view overlay for [VisibleBarcode]'s */
class BarcodeOverlayView(visibleBarcode: VisibleBarcode?,
                         private val barcodeOverlayListener: BarcodeOverlayListener,
                         private var removalCounter: Int = 0
) : BaseOverlayView(visibleBarcode) {

    /**
     * The associated [VisibleBarcode]. May be null, if BarcodeOverlayView is
     * being removed from view hierarchy.
     */
    var visibleBarcode: VisibleBarcode?  = visibleBarcode
        set(value) {
            // The base overlay receives the new barcode before this field changes, so during that
            // call the field still holds the old one.
            setVisibleOverlay(value)
            field = value
        }

    /** [OverlayViewHolder]'s that are placed on the parent view. */
    internal var overlayViewHolder: List<OverlayViewHolder>? = null

    /** Creates the overlay views through the listener and returns the
     * list containing the final [OverlayViewHolder]'s */
    internal fun create() : List<OverlayViewHolder> =
        barcodeOverlayListener.onCreate(this)
            .also { overlayViewHolder = it }

    /** Calls the listener's update method. */
    internal fun update() {
        // Does nothing until create() has run, because there are no holders yet.
        overlayViewHolder?.let { barcodeOverlayListener.onUpdate(it, this) }
    }

    /** Calls the listener's remove method and detaches the views from the holders. */
    internal fun remove(disposeVisibleBarcode: Boolean = true) {
        overlayViewHolder?.let {
            // The listener sees the holders while their views are still set; the views are nulled
            // only afterwards.
            barcodeOverlayListener.onRemove(it, this)
            it.forEach { viewHolder ->
                viewHolder.view = null
            }
        }
        // Recreation passes false so the barcode survives for the following create().
        if (disposeVisibleBarcode) {
            this.visibleBarcode = null
        }
    }

    /**
     * Checks whether or not this view should be removed.
     * Returns false and decrements the removal counter while the counter is still positive.
     * */
    override fun shouldBeRemoved(): Boolean =
            if (removalCounter <= 0) true else false.also { removalCounter-- }
}
