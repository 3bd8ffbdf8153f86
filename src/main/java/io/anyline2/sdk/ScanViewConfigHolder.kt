package io.anyline2.sdk

import io.anyline.plugin.config.CameraConfig
import io.anyline.plugin.config.FlashConfig
import io.anyline.plugin.config.ScanViewConfig
import io.anyline.plugin.config.ScanViewInitializationParameters
import org.json.JSONException
import org.json.JSONObject

/** Holds a scan view's parsed config and tells its listener when the config is replaced. */
class ScanViewConfigHolder private constructor(
    json: JSONObject,
    private val initializationParameters: ScanViewInitializationParameters,
    private val changeListener: ScanViewConfigHolderChangeListener,
) {
    fun interface ScanViewConfigHolderChangeListener {
        fun onScanViewConfigChanged(config: JSONObject, params: ScanViewInitializationParameters)
    }

    private var scanViewConfig = ScanViewConfig(json)

    fun scanViewConfig(): ScanViewConfig = scanViewConfig

    fun getCameraConfigOrDefault(): CameraConfig = scanViewConfig.cameraConfig ?: CameraConfig()

    fun getFlashConfigOrDefault(): FlashConfig = scanViewConfig.flashConfig ?: FlashConfig()

    /**
     * Replaces the config with [newConfig] and hands it, with the initialization parameters, to the
     * change listener. A config that does not parse throws before the listener is called.
     */
    @Throws(JSONException::class)
    fun updateScanViewConfig(newConfig: JSONObject) {
        scanViewConfig = ScanViewConfig(newConfig)
        changeListener.onScanViewConfigChanged(newConfig, initializationParameters)
    }

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJsonObject(
            json: JSONObject,
            initializationParameters: ScanViewInitializationParameters,
            changeListener: ScanViewConfigHolderChangeListener,
        ) = ScanViewConfigHolder(json, initializationParameters, changeListener)
    }
}
