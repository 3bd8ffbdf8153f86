package io.anyline2

import io.anyline2.core.AnylineException
import io.anyline2.image.AnylineImage
import org.json.JSONException
import org.json.JSONObject

/**
 * One result of a scan plugin: the region of interest's image, the engine's result JSON and the
 * result model read from it.
 */
class ScanResult @Throws(AnylineException::class) constructor(
    val cutoutImage: AnylineImage,
    json: String
) {
    /** The engine's result JSON as it arrived. */
    val result: JSONObject

    /** The result model read from [result]. */
    val pluginResult: PluginResult

    /** The face found in [cutoutImage] by face detection, if any. */
    var faceImage: AnylineImage? = null

    init {
        try {
            result = JSONObject(json)
            pluginResult = PluginResult.fromJson(result)
        } catch (e: JSONException) {
            throw AnylineException("malformed scan result: ${e.message}")
        }
    }
}
