package io.anyline2.sdk.extension

import android.content.Context
import io.anyline.plugin.config.ScanFeedbackConfig

// Scan feedback values with their defaults applied. Colors are hex without '#'.

val ScanFeedbackConfig.animationStyle: ScanFeedbackConfig.Animation
    get() = animation ?: ScanFeedbackConfig.Animation.TRADITIONAL

val ScanFeedbackConfig.scanFeedbackStyle: ScanFeedbackConfig.Style
    get() = style ?: ScanFeedbackConfig.Style.RECT

fun getStrokeWidthInPix(v: ScanFeedbackConfig, context: Context): Int = dpToPx(v.strokeWidth ?: 2, context)

fun getCornerRadiusInPix(v: ScanFeedbackConfig, context: Context): Int = dpToPx(v.cornerRadius ?: 0, context)

/** Duration of the feedback animation in ms. */
fun animationDuration(v: ScanFeedbackConfig): Int = v.animationDuration ?: 250

fun fillColor(v: ScanFeedbackConfig): String = v.fillColor ?: "220099FF"

fun strokeColor(v: ScanFeedbackConfig): String = v.strokeColor ?: "0099FF"
