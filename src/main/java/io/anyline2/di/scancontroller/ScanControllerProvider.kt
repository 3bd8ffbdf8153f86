package io.anyline2.di.scancontroller

import io.anyline.plugin.config.PluginConfig
import io.anyline2.core.AnylineException
import io.anyline2.core.PluginCallback
import io.anyline2.core.ScanController
import io.anyline2.legacy.trainer.AssetContext

/** Creates the engine's scan controllers. */
class ScanControllerProvider private constructor() {

    /**
     * @param assetContext the project whose downloaded assets the engine would load; the engine's
     * stand-in loads no assets, so it is not passed on
     * @throws AnylineException when the engine rejects the config
     */
    @Throws(AnylineException::class)
    fun provideScanController(config: PluginConfig, callback: PluginCallback, assetContext: AssetContext?): ScanController =
        ScanController(config, callback)

    object Factory {
        private val instance = ScanControllerProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
