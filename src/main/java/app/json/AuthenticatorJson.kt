/*
 * Turns a JSON object into an Authenticator2 record: parseRecord sets data via
 * parseAuthenticatorFields, metadata via MetadataJson, and version with the record's current value
 * as fallback. parseAuthenticatorFields passes the same key and record id to StringItem.parse for
 * service, username and key.
 */
package app.json

import app.authenticator.model.Authenticator2
import app.authenticator.model.AuthenticatorData
import app.storage.model.StringItem
import org.json.JSONObject

object AuthenticatorJson {

    fun parseRecord(key: String, recordId: String, jsonObject: JSONObject?) = Authenticator2(id = recordId)
        .let { record ->
            jsonObject?.let {
                record.data = parseAuthenticatorFields(key, recordId, it.optJSONObject("data"))
                record.metadata = MetadataJson.parseMetadata(it.optJSONObject("metadata"))
                record.version = it.optString("version", record.version)
            }
            record
        }

    /**
     * A null object yields an AuthenticatorData with its default fields.
     */
    fun parseAuthenticatorFields(key: String, recordId: String, jsonObject: JSONObject?) =
        AuthenticatorData()
            .let { authenticator ->

                jsonObject?.let {

                    authenticator.service = StringItem.parse(key, recordId, it.optJSONObject("service"))

                    authenticator.username = StringItem.parse(key, recordId, it.optJSONObject("username"))

                    authenticator.key = StringItem.parse(key, recordId, it.optJSONObject("key"))

                }

                authenticator
            }
}
