/*
 * Holds a mutable list of strings with a modification timestamp and rebuilds it from a stored
 * entry whose value field holds an encrypted JSON array. parse decrypts with the given key and id,
 * parses the text with the inherited parseJson, and turns it into a list with Gson. equals and
 * hashCode depend only on the list contents, so element order matters and timestamps are ignored.
 */
package app.storage.model

import app.crypto.keystore.CryptoHelper
import app.model.JsonStringParser
import app.model.TimestampedValue
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.encryption.DecryptionError
import com.brarilia.passwordmanager.utils.DateHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.json.JSONObject
import timber.log.Timber

class StringListItem(
    value: MutableList<String> = mutableListOf(),
    modifiedAt: String = DateHelper.currentTimestampGmt()
) : TimestampedValue<MutableList<String>>(value, modifiedAt), GSONModel {

    fun touch(timestamp: String) {
        modifiedAt = timestamp
    }

    override fun equals(other: Any?): Boolean {
        if (other is StringListItem) {
            return value == other.value
        }
        return false
    }

    /**
     * Hashing the list keeps hashCode consistent with equals; changing the list after the item is
     * used as a map key changes this hash.
     */
    override fun hashCode(): Int {
        return value.hashCode()
    }

    companion object : JsonStringParser() {
        fun parse(key: String, id: String, json: JSONObject?): StringListItem {
            val item = StringListItem()

            json?.let {
                val stringValue = it.optString("value")
                // A failed decryption leaves the item at its defaults
                try {
                    val stringVal: String? = CryptoHelper.decrypt(id, key, stringValue)

                    var list: MutableList<String> = mutableListOf()
                    // A null or empty decrypted string gives an empty list, and modifiedAt is
                    // still read from json.
                    if (!stringVal.isNullOrEmpty()) {
                        try {
                            val jsonValue = parseJson(stringVal)
                            list = if (jsonValue.isJsonNull) {
                                mutableListOf()
                            } else {
                                // Gson reads the JSON text into a raw List, so an array of "a" and
                                // "b" gives a two-element list; the cast to MutableList<String> is
                                // unchecked at run time.
                                Gson().fromJson(jsonValue.toString(), List::class.java) as MutableList<String>
                            }
                        } catch (e: JsonSyntaxException) {
                            // Malformed text is reported, logged and replaced by an empty list
                            // instead of being thrown.
                            reportError()
                            Timber.e("malformed stringified object")
                            list = mutableListOf()
                        }
                    }
                    item.value = list
                    // A decryption error skips this line, leaving the timestamp set when the item
                    // was created.
                    item.modifiedAt = it.optString("modifiedAt") ?: ""
                } catch (e: DecryptionError) {
                    reportError()
                }
            }

            return item
        }

    }

}
