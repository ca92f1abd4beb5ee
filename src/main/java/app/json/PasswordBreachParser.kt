/*
 * Builds a PasswordBreach from stored JSON in two layers. parseBreachEntry sets the version and
 * metadata and passes the nested "data" object to parseBreachFields. parseBreachFields reads five
 * fields (password, type, domain, breachId, date), each as a StringItem, with the same key and
 * second argument.
 */
package app.json

import app.breach.EncryptedBreachFields
import app.breach.PasswordBreach
import app.storage.model.StringItem
import org.json.JSONObject

object PasswordBreachParser {

    fun parseBreachEntry(key: String, id: String, json: JSONObject?): PasswordBreach {
        val result = PasswordBreach(id = id)
        // A null object yields a breach with only its id set.
        if (json == null) return result

        // The breach id goes in as the second argument, which parseBreachFields names authToken.
        result.data = parseBreachFields(
            key,
            id,
            json.optJSONObject("data")
        )
        result.metadata = MetadataJson.parseMetadata(
            json.optJSONObject("metadata")
        )
        // If "version" is absent, the default from PasswordBreach stays.
        result.version = json.optString("version", result.version)

        return result
    }

    fun parseBreachFields(
        encryptionKey: String,
        authToken: String,
        json: JSONObject?
    ): EncryptedBreachFields {
        val result = EncryptedBreachFields()
        // A null "data" object returns EncryptedBreachFields with its defaults.
        if (json == null) return result

        result.password = StringItem.parse(
            encryptionKey,
            authToken,
            json.optJSONObject("password")
        )
        result.type = StringItem.parse(
            encryptionKey,
            authToken,
            json.optJSONObject("type")
        )
        result.domain = StringItem.parse(
            encryptionKey,
            authToken,
            json.optJSONObject("domain")
        )
        result.breachId = StringItem.parse(
            encryptionKey,
            authToken,
            json.optJSONObject("breachId")
        )
        result.date = StringItem.parse(
            encryptionKey,
            authToken,
            json.optJSONObject("date")
        )
        return result
    }
}
