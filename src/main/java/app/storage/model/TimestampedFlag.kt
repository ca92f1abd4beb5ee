/*
 * Holds a boolean with the timestamp of its last change and rebuilds it from an encrypted JSON
 * object in parse. A bad or missing entry falls back to false instead of throwing.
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

/**
 * A boolean field with its last-change time. Equality uses only the value.
 */
class TimestampedFlag(
    value: Boolean = false,
    modifiedAt: String = DateHelper.currentTimestampGmt()
) : TimestampedValue<Boolean>(value, modifiedAt), GSONModel {

    fun get(): Boolean = value

    /**
     * Leaves modifiedAt untouched, so a caller that wants the change dated must also call touch.
     */
    fun set(value: Boolean) {
        this.value = value
    }

    fun touch(timestamp: String) {
        modifiedAt = timestamp
    }

    override fun equals(other: Any?): Boolean = other is TimestampedFlag && value == other.value

    override fun hashCode(): Int = value.hashCode()

    companion object : JsonStringParser() {
        /** The stored value is the encrypted JSON literal true or false; anything else reads as false. */
        fun parse(key: String, id: String, json: JSONObject?): TimestampedFlag {
            // Starts as false with the current time, and a null json returns it as is.
            val item = TimestampedFlag()
            json?.let {
                try {
                    val decrypted: String? = CryptoHelper.decrypt(id, key, it.optString("value"))
                    item.value = if (decrypted.isNullOrEmpty()) false else try {
                        val jsonValue = parseJson(decrypted)
                        // A JSON null reads as false, just like an empty decrypted string.
                        !jsonValue.isJsonNull && jsonValue.asBoolean
                    } catch (e: JsonSyntaxException) {
                        reportError()
                        false
                    }
                    // Read only after a successful decrypt. A missing field gives the empty string
                    // from optString, not the current time.
                    item.modifiedAt = it.optString("modifiedAt")
                } catch (e: DecryptionError) {
                    // On a decryption failure the item keeps false and its construction-time
                    // timestamp.
                    reportError()
                }
            }
            return item
        }
    }
}
