package io.anyline2.di.assetcontroller

import io.anyline.plugin.config.PluginConfig
import io.anyline2.di.context.ContextProvider
import io.anyline2.legacy.trainer.AssetContext
import java.io.File

/** Creates the asset controllers that locate a plugin's assets in the app's storage. */
class AssetControllerProvider private constructor() {

    /**
     * @param config the plugin whose assets are asked for; all plugins of one project share its folder
     * @param assetContext the project whose downloaded assets are used, null for the app's own assets
     */
    fun provideAssetController(config: PluginConfig, assetContext: AssetContext?): AssetController =
        AssetController(assetContext)

    object Factory {
        private val instance = AssetControllerProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}

/**
 * The assets' folder: `<filesDir>/anyline/assets` for the app's own assets,
 * `<filesDir>/anyline/projects/<projectId>` for a project's.
 */
class AssetController(private val assetContext: AssetContext?) {

    /** @return the absolute path of the assets' folder */
    fun getPath(): String {
        val context = checkNotNull(ContextProvider.getInstance()) { "no application context set in ContextProvider" }
        val base = File(context.filesDir, "anyline")
        val dir = if (assetContext == null) File(base, "assets") else File(File(base, "projects"), assetContext.projectId)
        return dir.absolutePath
    }

    /** @return the content of `reportingValues.json` in the assets' folder, null when there is none */
    fun getReportingValues(): String? = File(getPath(), "reportingValues.json").takeIf { it.isFile }?.readText()
}
