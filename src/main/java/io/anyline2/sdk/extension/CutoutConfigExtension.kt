package io.anyline2.sdk.extension

import android.content.Context
import android.graphics.Color
import io.anyline.plugin.config.CutoutConfig
import kotlin.math.roundToInt

// Cutout values with their defaults applied. Colors are hex without '#'.

internal fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()

private fun percent(value: String?, default: Float): Float =
    value?.trim()?.removeSuffix("%")?.toFloat()?.div(100f) ?: default

fun outerColor(c: CutoutConfig): String = c.outerColor ?: "000000"

/** Opacity of the area outside the cutout, 0..1. */
fun alphaFactor(c: CutoutConfig): Double = c.outerAlpha ?: 0.3

/** outerColor as "AARRGGBB" with alphaFactor as its alpha. */
fun outerColorWithAlpha(c: CutoutConfig): String =
    "%02X".format((alphaFactor(c) * 255).roundToInt().coerceIn(0, 255)) + outerColor(c).takeLast(6)

fun animationStyle(c: CutoutConfig): CutoutConfig.Animation = c.animation ?: CutoutConfig.Animation.NONE

fun strokeColor(c: CutoutConfig): String = c.strokeColor ?: "FFFFFF"

/** Stroke width in dp. */
fun strokeWidth(c: CutoutConfig): Int = c.strokeWidth ?: 2

fun getCutoutStrokeWidthInPix(c: CutoutConfig, context: Context): Int = dpToPx(strokeWidth(c), context)

fun getCornerRadiusInPix(c: CutoutConfig, context: Context): Int = dpToPx(c.cornerRadius ?: 0, context)

fun feedbackStrokeColor(c: CutoutConfig): String = c.feedbackStrokeColor ?: "0099FF"

/** feedbackStrokeColor as an Android color int. */
fun getFeedbackStrokeColor(c: CutoutConfig): Int = Color.parseColor("#" + feedbackStrokeColor(c))

fun alignment(c: CutoutConfig): CutoutConfig.Alignment = c.alignment ?: CutoutConfig.Alignment.CENTER

/** Cutout width in frame px; 0 means as wide as maxWidthPercent allows. */
fun cutoutWidth(c: CutoutConfig): Int = c.width ?: 0

/** Height / width of the cutout. */
fun ratio(c: CutoutConfig): Float = c.ratioFromSize?.let { it.height.toFloat() / it.width } ?: 0.5f

/** Largest share (0..1) of the frame width the cutout may take. */
fun maxWidthPercent(c: CutoutConfig): Float = percent(c.maxWidthPercent, 0.9f)

/** Largest share (0..1) of the frame height the cutout may take. */
fun maxHeightPercent(c: CutoutConfig): Float = percent(c.maxHeightPercent, 0.9f)

/** Horizontal offset in view px. */
fun offsetX(c: CutoutConfig): Int = c.offset?.x ?: 0

/** Vertical offset in view px. */
fun offsetY(c: CutoutConfig): Int = c.offset?.y ?: 0
