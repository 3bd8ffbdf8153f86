package io.anyline2.sdk.extension

import io.anyline.plugin.config.CutoutConfig
import io.anyline.plugin.config.ScanFeedbackConfig
import io.anyline.plugin.config.ViewPluginConfig

/** Extra scale applied to a plugin's feedback on top of the preview scale. */
val scaleValue: Float = 1f

fun getScanFeedbackConfigOrDefault(config: ViewPluginConfig): ScanFeedbackConfig =
    config.scanFeedbackConfig ?: ScanFeedbackConfig()

fun getCutoutConfigOrDefault(config: ViewPluginConfig): CutoutConfig = config.cutoutConfig ?: CutoutConfig()
