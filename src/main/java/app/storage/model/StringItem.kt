/*
 * Wraps one string with its modification timestamp and rebuilds it from a stored JSON entry whose
 * value field is encrypted. parse decrypts that field with the given key and id, reads the result
 * as a JSON string literal, and then takes the timestamp from the entry. Equality and hashing look
 * only at the value, so two items with different timestamps compare equal.
 */
package app.storage.model

import app.crypto.keystore.CryptoHelper
import app.model.JsonStringParser
import app.model.TimestampedValue
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.encryption.DecryptionError
import com.brarilia.passwordmanager.utils.DateHelper
import com.google.gson.JsonSyntaxException
import org.json.JSONObject
import timber.log.Timber

class StringItem(
    value: String = "",
    modifiedAt: String = DateHelper.currentTimestampGmt()
) : TimestampedValue<String>(value, modifiedAt), GSONModel {

    /**
     * Copies both fields from other; the value is a String, so the copy shares nothing mutable
     * with it.
     */
    constructor(other: StringItem) : this() {
        this.value = other.value
        this.modifiedAt = other.modifiedAt
    }

    fun touch(timestamp: String) {
        modifiedAt = timestamp
    }

    override fun equals(other: Any?): Boolean {
        if (other is StringItem) {
            return value == other.value
        }
        return false
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    companion object : JsonStringParser() {
        fun parse(key: String, id: String, json: JSONObject?): StringItem {
            val item = StringItem()

            json?.let {
                val stringValue = it.optString("value")
                // A failed decryption leaves the item at its defaults
                try {
                    val decrypted: String? = CryptoHelper.decrypt(id, key, stringValue)

                    // The decrypted text is JSON-encoded, so a literal such as "abc" in quotes
                    // yields abc, JSON null yields an empty string, and malformed text is
                    // reported, logged and also yields an empty string.
                    val stringVal: String = if (decrypted.isNullOrEmpty()) {
                        ""
                    } else {
                        try {
                            val jsonValue = parseJson(decrypted)
                            if (jsonValue.isJsonNull) {
                                ""
                            } else {
                                jsonValue.asString
                            }
                        } catch (e: JsonSyntaxException) {
                            reportError()
                            Timber.e("malformed stringified object")
                            ""
                        }
                    }
                    item.value = stringVal

                    // Reached only when decryption succeeds; otherwise modifiedAt keeps the
                    // current GMT timestamp set by the default constructor.
                    item.modifiedAt = it.optString("modifiedAt") ?: ""
                } catch (e: DecryptionError) {
                    reportError()
                }
            }

            return item
        }

    }

}
