package io.anyline2.view

import io.anyline2.viewplugin.ViewPluginBase

/** Keeps whether a view plugin was scanning, so that its replacement after a config change scans too. */
class ScanViewStateHolder private constructor(private val wasScanning: Boolean) {

    /** Starts the scan view again if the saved plugin was scanning and [plugin] is the view's plugin now. */
    fun restoreState(scanView: ScanView, plugin: ViewPluginBase) {
        if (wasScanning && scanView.scanViewPlugin === plugin) scanView.start()
    }

    companion object {
        @JvmStatic
        fun saveState(plugin: ViewPluginBase?): ScanViewStateHolder =
            ScanViewStateHolder(plugin?.children()?.any { it.isStarted } == true)
    }
}
