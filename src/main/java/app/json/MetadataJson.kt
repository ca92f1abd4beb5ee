/*
 * Builds RecordMetadata from JSON, or defaults when the object is null.
 */
package app.json

import app.records.RecordMetadata
import org.json.JSONObject

object MetadataJson {

    fun parseMetadata(jsonObject: JSONObject?) = RecordMetadata()
        .let { metadata ->
            jsonObject?.let {
                metadata.createdAt = it.optString("createdAt")
                // getString throws when modifiedAt is absent; the optString siblings yield empty
                // strings instead.
                metadata.modifiedAt = it.getString("modifiedAt")
                metadata.lastUsedAt = it.optString("lastUsedAt")
            }

            metadata
        }
}
