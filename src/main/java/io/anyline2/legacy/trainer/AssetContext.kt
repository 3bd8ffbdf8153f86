package io.anyline2.legacy.trainer

import org.json.JSONObject

/** Names the project whose config and assets come from the project server. */
class AssetContext(val projectId: String) {
    init {
        require(projectId.isNotBlank()) { "projectId is blank" }
    }

    /** @return `{"projectId": "..."}` */
    fun toJSONObject(): JSONObject = JSONObject().put("projectId", projectId)
}
