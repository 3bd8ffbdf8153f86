package io.anyline.plugin.config

import org.json.JSONObject
import java.util.Locale

// The config model read from a scan view's JSON config. JSON keys are the property names; an
// absent optional key gives null (or the stated default). Sizes are raw config values: the
// extension functions in io.anyline2.sdk.extension apply the defaults and unit conversions.

internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

internal fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else getInt(key)

internal fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else getDouble(key)

internal fun JSONObject.booleanOrNull(key: String): Boolean? = if (isNull(key)) null else getBoolean(key)

internal fun JSONObject.stringList(key: String): List<String> =
    optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()

internal fun <T> JSONObject.objectList(key: String, map: (JSONObject) -> T): List<T> =
    optJSONArray(key)?.let { array -> List(array.length()) { map(array.getJSONObject(it)) } } ?: emptyList()

/** Reads an enum written as the lower-case constant name ("top_half"); case is ignored. */
internal inline fun <reified E : Enum<E>> JSONObject.enumOrNull(key: String): E? =
    stringOrNull(key)?.let { value ->
        enumValues<E>().firstOrNull { it.name.equals(value, ignoreCase = true) }
            ?: throw IllegalArgumentException("Unknown value '$value' for '$key'")
    }

private fun Enum<*>.lowerCaseName() = name.lowercase(Locale.ROOT)

/** The whole scan view config: one view plugin or a composite of several, plus camera and flash. */
class ScanViewConfig(json: JSONObject) {
    val viewPluginConfig = json.optJSONObject("viewPluginConfig")?.let(::ViewPluginConfig)
    val viewPluginCompositeConfig = json.optJSONObject("viewPluginCompositeConfig")?.let(::ViewPluginCompositeConfig)
    val flashConfig = json.optJSONObject("flashConfig")?.let(::FlashConfig)
    val cameraConfig = json.optJSONObject("cameraConfig")?.let(::CameraConfig)
}

/** Passed through ScanView.init to the config holder; it carries no settings yet. */
class ScanViewInitializationParameters

class ViewPluginConfig(json: JSONObject) {
    val pluginConfig = PluginConfig(json.getJSONObject("pluginConfig"))
    val cutoutConfig = json.optJSONObject("cutoutConfig")?.let(::CutoutConfig)
    val scanFeedbackConfig = json.optJSONObject("scanFeedbackConfig")?.let(::ScanFeedbackConfig)
    val uiFeedbackElements = json.objectList("uiFeedbackElements", ::UIFeedbackElementConfig)
}

class UIFeedbackElementConfig(json: JSONObject) {
    val id: String = json.getString("id")
    val text: String = json.getString("text")
}

/** Several view plugins that scan together; children are given as [{"viewPluginConfig": {...}}]. */
class ViewPluginCompositeConfig(json: JSONObject) {
    enum class ProcessingMode { PARALLEL, PARALLEL_FIRST_SCAN, SEQUENTIAL }

    val id: String = json.getString("id")
    val processingMode: ProcessingMode = json.enumOrNull<ProcessingMode>("processingMode") ?: ProcessingMode.SEQUENTIAL
    val viewPlugins = json.objectList("viewPlugins") { ViewPluginConfig(it.getJSONObject("viewPluginConfig")) }
}

/** The engine settings; the present sub-config decides the plugin type. startScanDelay is in ms. */
class PluginConfig(json: JSONObject) {
    val id: String = json.getString("id")
    val cancelOnResult = json.booleanOrNull("cancelOnResult")
    val startScanDelay = json.doubleOrNull("startScanDelay") ?: 0.0
    val ocrConfig = json.optJSONObject("ocrConfig")?.let(::OcrConfig)
    val universalIdConfig = json.optJSONObject("universalIdConfig")?.let(::UniversalIdConfig)
    val mrzConfig = json.optJSONObject("mrzConfig")?.let(::MrzConfig)
    val barcodeConfig = json.optJSONObject("barcodeConfig")?.let(::BarcodeConfig)
}

class OcrConfig(json: JSONObject) {
    val models = json.stringList("models")
    val customCmdFile = json.stringOrNull("customCmdFile")
}

class UniversalIdConfig(json: JSONObject) {
    val faceDetectionEnabled = json.booleanOrNull("faceDetectionEnabled") ?: false
}

class MrzConfig(json: JSONObject) {
    val faceDetectionEnabled = json.booleanOrNull("faceDetectionEnabled") ?: false
}

/** barcodeFormats holds [BarcodeFormat] names; empty means every format. */
class BarcodeConfig(json: JSONObject) {
    val barcodeFormats = json.stringList("barcodeFormats")
}

/** Barcode symbologies, named as ZXing's com.google.zxing.BarcodeFormat constants. */
enum class BarcodeFormat {
    AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, PDF_417, QR_CODE, UPC_A, UPC_E
}

class SizeConfig(json: JSONObject) {
    val width: Int = json.getInt("width")
    val height: Int = json.getInt("height")
}

class OffsetConfig(json: JSONObject) {
    val x = json.optInt("x")
    val y = json.optInt("y")
}

/**
 * The cutout: width in frame px, ratioFromSize as {width, height}, max sizes as "80%", offset in
 * view px, strokeWidth and cornerRadius in dp, colors as hex without '#', outerAlpha 0..1.
 */
class CutoutConfig(json: JSONObject = JSONObject()) {
    enum class Alignment { TOP, TOP_HALF, CENTER, BOTTOM_HALF, BOTTOM }

    enum class Animation {
        NONE, FADE;

        fun value() = lowerCaseName()
    }

    val width = json.intOrNull("width")
    val ratioFromSize = json.optJSONObject("ratioFromSize")?.let(::SizeConfig)
    val maxWidthPercent = json.stringOrNull("maxWidthPercent")
    val maxHeightPercent = json.stringOrNull("maxHeightPercent")
    val alignment = json.enumOrNull<Alignment>("alignment")
    val offset = json.optJSONObject("offset")?.let(::OffsetConfig)
    val strokeWidth = json.intOrNull("strokeWidth")
    val strokeColor = json.stringOrNull("strokeColor")
    val feedbackStrokeColor = json.stringOrNull("feedbackStrokeColor")
    val cornerRadius = json.intOrNull("cornerRadius")
    val outerColor = json.stringOrNull("outerColor")
    val outerAlpha = json.doubleOrNull("outerAlpha")
    val animation = json.enumOrNull<Animation>("animation")
}

/** The feedback drawn on what the engine finds: strokeWidth, cornerRadius in dp, duration in ms. */
class ScanFeedbackConfig(json: JSONObject = JSONObject()) {
    enum class Style {
        RECT, CONTOUR_RECT, ANIMATED_RECT;

        fun value() = lowerCaseName()
    }

    enum class Animation {
        TRADITIONAL, BLINK, PULSE, NONE;

        fun value() = lowerCaseName()
    }

    val style = json.enumOrNull<Style>("style")
    val animation = json.enumOrNull<Animation>("animation")
    val strokeWidth = json.intOrNull("strokeWidth")
    val cornerRadius = json.intOrNull("cornerRadius")
    val animationDuration = json.intOrNull("animationDuration")
    val fillColor = json.stringOrNull("fillColor")
    val strokeColor = json.stringOrNull("strokeColor")
}

class FlashConfig(json: JSONObject = JSONObject()) {
    enum class Mode { NONE, MANUAL, AUTO }

    enum class Alignment { TOP_LEFT, TOP, TOP_RIGHT, BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT }

    val mode: Mode = json.enumOrNull<Mode>("mode") ?: Mode.MANUAL
    val alignment: Alignment = json.enumOrNull<Alignment>("alignment") ?: Alignment.BOTTOM_RIGHT
}

/**
 * Camera preferences: resolutions as "<height>p" of a 16:9 size ("1080p"), cameras as "BACK" or
 * "FRONT" (defaultCamera, then fallbackCameras in order).
 */
class CameraConfig(json: JSONObject = JSONObject()) {
    val captureResolution = json.stringOrNull("captureResolution")
    val pictureResolution = json.stringOrNull("pictureResolution")
    val zoomGesture = json.booleanOrNull("zoomGesture")
    val zoomRatio = json.doubleOrNull("zoomRatio")
    val maxZoomRatio = json.doubleOrNull("maxZoomRatio")
    val focalLength = json.doubleOrNull("focalLength")
    val maxFocalLength = json.doubleOrNull("maxFocalLength")
    val defaultCamera = json.stringOrNull("defaultCamera")
    val fallbackCameras = json.stringList("fallbackCameras")
}
