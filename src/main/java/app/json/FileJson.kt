/*
 * Turns a JSON object into a VaultItem: parseRecord sets data via parseFileFields, metadata via
 * MetadataJson, and version with the record's prior value as fallback. parseFileFields fills name,
 * type and entityID as StringItem values and compressed as a TimestampedFlag, all parsed with the
 * caller's key and record id.
 */
package app.json

import app.storage.model.StringItem
import app.storage.model.TimestampedFlag
import app.vault2.ItemFields
import app.vault2.VaultItem
import org.json.JSONObject

object FileJson {

    fun parseRecord(key: String, recordId: String, jsonObject: JSONObject?) = VaultItem(recordId)
        .let { record ->
            jsonObject?.let {
                record.data = parseFileFields(key, recordId, it.optJSONObject("data"))
                record.metadata = MetadataJson.parseMetadata(it.optJSONObject("metadata"))
                record.version = it.optString("version", record.version)
            }

            record
        }

    /**
     * A null object returns a fresh ItemFields with default values.
     */
    fun parseFileFields(key: String, recordId: String, jsonObject: JSONObject?) =
        ItemFields()
            .let { vaultItem ->

                jsonObject?.let {
                    vaultItem.name = StringItem.parse(key, recordId, it.optJSONObject("name"))

                    vaultItem.type = (
                        StringItem.parse(key, recordId, it.optJSONObject("type"))
                    )

                    vaultItem.compressed = TimestampedFlag.parse(key, recordId, it.optJSONObject("compressed"))

                    vaultItem.entityID = StringItem.parse(key, recordId, it.optJSONObject("entityID"))
                }

                vaultItem
            }
}
