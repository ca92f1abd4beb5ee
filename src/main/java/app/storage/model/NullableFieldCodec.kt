/*
 * Wraps one possibly-null field value with the time it last changed, and reads such a field back
 * from stored JSON. parse starts from defaultValue and replaces it only when the encrypted value
 * decrypts to a JSON number. Decryption and parse failures are reported through reportError and
 * leave the default in place.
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
 * A field whose value may be null, with its last-change time. Equality uses only the value.
 */
class NullableFieldCodec<T>(
    value: T?,
    modifiedAt: String = DateHelper.currentTimestampGmt()
) : TimestampedValue<T?>(value, modifiedAt), GSONModel {

    fun get(): T? = value

    /**
     * Changing the value leaves modifiedAt untouched; call touch to stamp it.
     */
    fun set(value: T?) {
        this.value = value
    }

    fun touch(timestamp: String) {
        modifiedAt = timestamp
    }

    /**
     * Two fields with the same value but different timestamps are equal.
     */
    override fun equals(other: Any?): Boolean = other is NullableFieldCodec<*> && value == other.value

    override fun hashCode(): Int = value?.hashCode() ?: 0

    companion object : JsonStringParser() {
        /** The stored value is an encrypted JSON number; null, empty or malformed input gives defaultValue. */
        fun parse(key: String, id: String, json: JSONObject?, defaultValue: Int?): NullableFieldCodec<Int> {
            val item = NullableFieldCodec(defaultValue)
            json?.let {
                try {
                    val decrypted: String? = CryptoHelper.decrypt(id, key, it.optString("value"))
                    // Example: a decrypted "12" gives 12, while a null or empty result keeps
                    // defaultValue.
                    item.value = if (decrypted.isNullOrEmpty()) defaultValue else try {
                        val jsonValue = parseJson(decrypted)
                        if (jsonValue.isJsonNull) defaultValue else jsonValue.asInt
                    } catch (e: JsonSyntaxException) {
                        reportError()
                        defaultValue
                    } catch (e: NumberFormatException) {
                        reportError()
                        defaultValue
                    }
                    // modifiedAt is read only after decryption succeeds. On DecryptionError, the
                    // item keeps defaultValue and the timestamp from its construction.
                    item.modifiedAt = it.optString("modifiedAt")
                } catch (e: DecryptionError) {
                    reportError()
                }
            }
            return item
        }
    }
}
