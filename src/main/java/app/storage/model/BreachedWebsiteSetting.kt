package app.storage.model

import app.crypto.keystore.CryptoHelper
import app.model.JsonStringParser
import app.model.TimestampedValue
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.encryption.DecryptionError
import com.brarilia.passwordmanager.utils.DateHelper
import org.json.JSONObject

/**
 * The ids of the Brarilia breached-website warnings the user ignored, with their last-change time.
 * Equality uses only the ids.
 */
class BreachedWebsiteSetting(
    value: MutableList<Int> = mutableListOf(),
    modifiedAt: String = DateHelper.currentTimestampGmt()
) : TimestampedValue<MutableList<Int>>(value, modifiedAt), GSONModel {

    /** The ids are copied, so the caller's list is never shared. */
    fun set(ids: List<Int>) {
        value = ids.toMutableList()
    }

    fun touch(timestamp: String) {
        modifiedAt = timestamp
    }

    override fun equals(other: Any?): Boolean = other is BreachedWebsiteSetting && value == other.value

    override fun hashCode(): Int = value.hashCode()

    companion object : JsonStringParser() {
        /** The stored value is an encrypted JSON array of ids; null, empty or malformed input gives an empty list. */
        fun parse(key: String, id: String, json: JSONObject?): BreachedWebsiteSetting {
            val item = BreachedWebsiteSetting()
            json?.let {
                try {
                    val decrypted: String? = CryptoHelper.decrypt(id, key, it.optString("value"))
                    if (!decrypted.isNullOrEmpty()) {
                        try {
                            val jsonValue = parseJson(decrypted)
                            if (jsonValue.isJsonArray) {
                                item.value = jsonValue.asJsonArray.map { element -> element.asInt }.toMutableList()
                            }
                        } catch (e: RuntimeException) {
                            // JsonSyntaxException, or an entry that is not a number
                            reportError()
                        }
                    }
                    item.modifiedAt = it.optString("modifiedAt")
                } catch (e: DecryptionError) {
                    reportError()
                }
            }
            return item
        }
    }
}
