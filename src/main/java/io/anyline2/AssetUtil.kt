package io.anyline2

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

object AssetUtil {
    /** Reads the app asset at [path] as a JSON object. */
    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun getAnylineAssetsJson(context: Context, path: String): JSONObject =
        JSONObject(context.assets.open(path).bufferedReader().use { it.readText() })
}
