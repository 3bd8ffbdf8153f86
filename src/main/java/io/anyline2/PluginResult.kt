package io.anyline2

import io.anyline2.model.ALPoint
import org.json.JSONException
import org.json.JSONObject

/** The result of one scan plugin; [barcodeResult] is set for barcode plugins. */
class PluginResult(val pluginID: String?, val barcodeResult: BarcodeResult?) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject) = PluginResult(
            if (json.has("pluginID")) json.getString("pluginID") else null,
            json.optJSONObject("barcodeResult")?.let(BarcodeResult::fromJson)
        )
    }
}

/** The barcodes found in one frame. */
class BarcodeResult(val barcodes: List<Barcode>) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): BarcodeResult {
            val array = json.getJSONArray("barcodes")
            return BarcodeResult((0 until array.length()).map { Barcode.fromJson(array.getJSONObject(it)) })
        }
    }
}

/**
 * One decoded barcode: its text, its format (a [io.anyline.plugin.config.BarcodeFormat] name) and
 * its corner points in frame coordinates.
 */
class Barcode(val value: String, val format: String, val coordinates: List<ALPoint>) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): Barcode {
            val flat = json.getJSONArray("coordinates")
            if (flat.length() % 2 != 0) throw JSONException("odd number of coordinates: $flat")
            val points = (0 until flat.length() step 2).map { ALPoint(flat.getInt(it), flat.getInt(it + 1)) }
            return Barcode(json.getString("value"), json.getString("format"), points)
        }
    }
}
