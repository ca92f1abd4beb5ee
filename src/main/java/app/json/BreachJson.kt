/*
 * Turns a JSON object into a BreachRecord, filling data from parseBreachFields, metadata from
 * MetadataJson, and version with the existing value as fallback; parseBreachFields reads only
 * breachKey through StringItem.parse.
 */
package app.json

import app.breach.BreachFields
import app.breach.BreachRecord
import app.storage.model.StringItem
import org.json.JSONObject

object BreachJson {

    /**
     * With a null object the record keeps its constructor defaults for every field.
     */
    fun parseRecord(key: String, recordId: String, jsonObject: JSONObject?) = BreachRecord(id = recordId)
        .let { record ->
            jsonObject?.let {
                record.data = parseBreachFields(key, recordId, it.optJSONObject("data"))
                record.metadata = MetadataJson.parseMetadata(it.optJSONObject("metadata"))
                record.version = it.optString("version", record.version)
            }

            record
        }

    fun parseBreachFields(key: String, recordId: String, jsonObject: JSONObject?) =
        BreachFields()
            .let { breached ->

                jsonObject?.let {
                    breached.breachKey = StringItem.parse(key, recordId, it.optJSONObject("breachKey"))
                }

                breached
            }
}
