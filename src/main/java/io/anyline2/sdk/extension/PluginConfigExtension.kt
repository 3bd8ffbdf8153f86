/*
 * Builds a plugin config from its JSON object and passes on any JSONException that parsing raises.
 */
package io.anyline2.sdk.extension

import io.anyline.plugin.config.PluginConfig
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun getPluginConfigFromJsonObject(json: JSONObject): PluginConfig = PluginConfig(json)
