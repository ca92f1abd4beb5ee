/*
 * Turns a JSON object into an AccountLink: the data block goes through parseLinks, metadata
 * through MetadataJson, and version falls back to the record's current value. Missing objects
 * leave defaults untouched.
 */
package app.json

import app.authenticator.model.AccountLink
import app.authenticator.model.AccountLinkData
import app.storage.model.StringItem
import com.brarilia.passwordmanager.data.models.RecordType
import org.json.JSONObject

object AccountRecordJson {

    val ACCOUNT_PREFIX = "${RecordType.ACCOUNT.type}:"
    val AUTHENTICATOR_PREFIX = "${RecordType.AUTHENTICATOR.type}:"

    fun parseRecord(key: String, recordId: String, jsonObject: JSONObject?) = AccountLink(id = recordId)
        .let { record ->
            jsonObject?.let {
                record.data = parseLinks(key, recordId, it.optJSONObject("data"))
                record.metadata = MetadataJson.parseMetadata(it.optJSONObject("metadata"))
                record.version = it.optString("version", record.version)
            }
            // Runs even when jsonObject is null, so the ids then come from whatever data the
            // record already holds; removePrefix strips the record-type prefix only when present,
            // e.g. the prefix followed by "42" yields "42", while a bare "42" stays "42".
            record.accountId = record.data.accountID.value
                .removePrefix(ACCOUNT_PREFIX)
            record.authenticatorId = record.data.authID.value
                .removePrefix(AUTHENTICATOR_PREFIX)

            record
        }

    fun parseLinks(key: String, recordId: String, jsonObject: JSONObject?) =
        AccountLinkData()
            .let { account ->

                jsonObject?.let {
                    account.accountID = StringItem.parse(key, recordId, it.optJSONObject("accountID"))
                    account.authID = StringItem.parse(key, recordId, it.optJSONObject("authID"))
                }

                account
            }
}
