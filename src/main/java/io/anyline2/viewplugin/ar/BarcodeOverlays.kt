package io.anyline2.viewplugin.ar

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.anyline2.ScanResult
import io.anyline2.view.AnylineOverlayView
import java.util.Timer
import java.util.TimerTask

/**
 * Provides a means of displaying views that correspond to the visible decoded barcodes.
 * Use a different [DrawMode] instance to interchange between [DrawMode.DrawView], e.g.
 * ```
 * BarcodeOverlays(BarcodeOverlays.DrawMode.DrawView(context, overlayContainer, barcodeOverlayListener))
 * ```
 */
internal class BarcodeOverlays(private var drawMode: DrawMode) {

    /**
     * Written by postResult and read by the timer thread to decide when to clear.
     */
    @Volatile
    private var lastResultTime: Long = 0L
    private var clearTimer: Timer? = null
    private var clearTimerTask: TimerTask? = null // for clearing overlays if no barcodes registered

    /** Flag indicating whether or not this listener should be started.
     * Marking this as false will call stop on the visible views. Additionally,
     * any new [ScanResult]'s posted while started = false will be ignored. */
    var isStarted: Boolean = false
        private set


    // For displaying barcodes
    fun postResult(scanResult: ScanResult) {
        if (!isStarted) return

        lastResultTime = System.currentTimeMillis()
        drawMode.handleVisibleBarcodes(scanResult)
    }

    /** Starts the listener, enabling new barcodes to be displayed,
     * if any are used by [postResult] */
    fun start() {
        // The guard keeps repeated start() calls from scheduling a second timer task.
        if (!isStarted) {
            clearTimerTask = object: TimerTask() {
                override fun run() {
                    if (System.currentTimeMillis() - lastResultTime > drawMode.clearTimeoutMills)
                        drawMode.resetOverlay()
                }
            }
            // There is no initial delay, and the period is read once here. With a 1000 ms timeout,
            // a result 1500 ms old is cleared on the next tick, so an overlay can linger for
            // almost twice the timeout.
            clearTimer = Timer().also { it.scheduleAtFixedRate(clearTimerTask, 0, drawMode.clearTimeoutMills) }
        }
        isStarted = true
    }

    /** Stops the listener, any [BarcodeOverlayView]'s that are already visibly displayed are
     * removed through [DrawMode.resetOverlay] */
    fun stop() {
        if (isStarted) {
            // Clearing is posted to the main thread, so it completes after stop() returns.
            drawMode.resetOverlay()
            clearTimerTask?.cancel()
            clearTimer?.cancel()
        }
        isStarted = false
    }

    /** Controls the way in which to visually provide the drawn barcode overlays for the listener */
    internal sealed class DrawMode(context: Context) {

        /**
         * Main-looper handler so that timer-thread calls still change views on the UI thread.
         */
        protected val uiHandler = Handler(Looper.getMainLooper())

        /**
         * Keyed by the barcode value, so barcodes with equal values share one overlay view.
         */
        val currentlyVisibleBarcodeViewMap: MutableMap<String, BarcodeOverlayView> = mutableMapOf()

        /** The time in ms until [BarcodeOverlayView] are removed from view */
        open val clearTimeoutMills: Long
            get() = 1000L

        /**
         * The main handler method for updating the [BarcodeOverlayView]'s that are drawn on the given
         * container. The resulting map holds the views that will continue to be
         * updated as per Overlay lifecycle
         *
         * @param scanResult the snapped [ScanResult]
         * @return a map of [BarcodeOverlayView]'s by barcode value that will continue to be updated
         * */
        abstract fun handleVisibleBarcodes(scanResult: ScanResult): MutableMap<String, BarcodeOverlayView>

        /**
         * stops and clears all currently drawn overlays */
        abstract fun resetOverlay()


        fun getVisibleBarcodes(scanResult: ScanResult) =
            VisibleBarcode.fromBarcodeResult(scanResult, scanResult.pluginResult.barcodeResult)


        class DrawView(context: Context,
                       private val layout: AnylineOverlayView,
                       val barcodeOverlayListener: BarcodeOverlayListener
        ) : DrawMode(context) {

            override val clearTimeoutMills: Long
                get() = barcodeOverlayListener.clearTimeoutMills

            // Entries are removed as the filter runs, and each removed view is also dropped from
            // the shared map and the layout.
            private fun removeExpiredBarcodes(map: MutableMap<String, BarcodeOverlayView>) {
                val expiredEntryFilter = { entry: MutableMap.MutableEntry<String, BarcodeOverlayView> ->
                    val shouldBeRemoved = entry.value.shouldBeRemoved()
                    if (shouldBeRemoved) {
                        // With removalCounter 2, a view survives two results without its barcode
                        // and is removed on the third.
                        currentlyVisibleBarcodeViewMap.remove(entry.key)
                        removeOverlayViews(mutableMapOf(Pair(entry.key, entry.value)))
                    }
                    shouldBeRemoved
                }
                map.entries.removeIf(expiredEntryFilter)
            }

            private fun removeOverlayViews(map: Map<String, BarcodeOverlayView>) {
                map.forEach { entry ->
                    entry.value.overlayViewHolder?.forEach {
                        // Must run before remove(), which nulls each holder's view.
                        layout.removeView(it.view)
                    }
                    entry.value.remove()
                }
            }

            private fun clearOverlayOnUi() {
                currentlyVisibleBarcodeViewMap.also {
                    // Views are detached before the map is emptied.
                    removeOverlayViews(it)
                }.clear()
            }

            override fun handleVisibleBarcodes(scanResult: ScanResult): MutableMap<String, BarcodeOverlayView> {

                getVisibleBarcodes(scanResult).let { barcodes ->

                    val viewsForRemoval = currentlyVisibleBarcodeViewMap.filterNot { view ->
                        barcodes.any { it.value == view.value.visibleBarcode?.value }
                    }.toMutableMap()

                    // Only barcodes with no existing view get a new one, one per value, and its
                    // views are added to the layout at once.
                    val viewsForUpdate = barcodes.filter { barcode ->
                        currentlyVisibleBarcodeViewMap.none { entry -> entry.key == barcode.value }
                    }.distinctBy { it.value }.map { barcode ->
                        BarcodeOverlayView(barcode, barcodeOverlayListener = barcodeOverlayListener).also {
                            it.create().forEach {
                                layout.addView(it.view)
                            }
                        }
                    }.associateBy { it.visibleBarcode?.value ?: "" }

                    val viewsForKeeping: Map<String, BarcodeOverlayView> =
                        currentlyVisibleBarcodeViewMap.filter { barcodes.isNotEmpty() && barcodes.any { barcode -> barcode.value == it.key } }
                            .map {
                                // Existing views take the fresh barcode instance, which also goes
                                // through the setter into the base overlay.
                                it.value.visibleBarcode =
                                    barcodes.find { barcode -> barcode.value == it.key }
                                        ?: it.value.visibleBarcode
                                it.value
                            }.associateBy { it.visibleBarcode?.value ?: "" }

                    // Only views whose barcode is absent from this result count down towards
                    // removal.
                    removeExpiredBarcodes(viewsForRemoval)
                    currentlyVisibleBarcodeViewMap.putAll(viewsForUpdate)
                    currentlyVisibleBarcodeViewMap.putAll(viewsForKeeping)
                }

                // Iterates a copy of the values, taken after this result's additions and removals.
                currentlyVisibleBarcodeViewMap.values.toList().forEach { barcodeOverlayView ->

                    barcodeOverlayView.update()
                    // recreate
                    if (barcodeOverlayView.invalidated) {
                        // After update(), an invalidated view is rebuilt: old views are detached,
                        // holders cleared while keeping the barcode, then create() runs again.
                        barcodeOverlayView.overlayViewHolder?.forEach {
                            it.view?.let { viewHolderView -> layout.removeView(viewHolderView) }
                        }
                        barcodeOverlayView.remove(false)
                        barcodeOverlayView.invalidated = false
                        barcodeOverlayView.create().forEach {
                            layout.addView(it.view)
                        }
                    }

                    // update views
                    barcodeOverlayView.overlayViewHolder?.forEach {
                         // Every holder is repositioned on every result.
                         layout.placeOverlayView(barcodeOverlayView, it)
                    }
                }
                return currentlyVisibleBarcodeViewMap
            }

            override fun resetOverlay() {
                // May be called from the timer thread, so the work is posted to the UI thread.
                uiHandler.post(this::clearOverlayOnUi)
            }
        }
    }
}
