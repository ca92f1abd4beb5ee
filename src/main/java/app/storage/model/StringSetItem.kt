/*
 * Holds an insertion-ordered set of strings with a modification timestamp, offers add, remove,
 * clear and addAll on that set, and rebuilds it from a stored entry whose value field holds an
 * encrypted JSON array. parse decrypts with the given key and id and reads the array through the
 * StringListItem companion's parser and error reporting. equals and hashCode compare only the set
 * contents, ignoring both timestamps and element order.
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

/**
 * The superclass receives a fresh empty LinkedHashSet, so each item owns its own set and the
 * passed collection is copied into it rather than shared.
 */
class StringSetItem(
    value: Collection<String> = emptySet(),
    modifiedAt: String = DateHelper.currentTimestampGmt()
) : TimestampedValue<MutableSet<String>>(LinkedHashSet(), modifiedAt), GSONModel {

    /**
     * Here value is the constructor parameter, which shadows the property; duplicates collapse, so
     * a, a, b gives a set of two entries.
     */
    init {
        this.value.addAll(value)
        this.modifiedAt = modifiedAt
    }

    /**
     * Copies other's entries into a new set, so later changes to either item do not affect the
     * other.
     */
    constructor(other: StringSetItem) : this(other.value, other.modifiedAt)

    fun add(entry: String) {
        this.value.add(entry)
    }

    override fun equals(other: Any?): Boolean {
        if (other is StringSetItem) {
            return value == other.value
        }
        return false
    }

    fun addAll(collection: Collection<String>) {
        this.value.addAll(collection)
    }

    fun clear() {
        this.value.clear()
    }

    fun remove(entry: String) {
        this.value.remove(entry)
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    fun touch(timestamp: String) {
        modifiedAt = timestamp
    }

    companion object : JsonStringParser() {
        fun parse(key: String, id: String, json: JSONObject?): StringSetItem {
            val item = StringSetItem()

            json?.let {
                val stringValue = it.optString("value")
                // A failed decryption leaves the item at its defaults
                try {
                    val stringVal: String? = CryptoHelper.decrypt(id, key, stringValue)

                    // A null or empty decrypted string leaves this empty set, and the timestamp is
                    // still read afterwards.
                    var set: MutableSet<String> = mutableSetOf()
                    if (stringVal.isNullOrEmpty().not()) {
                        try {
                            // parseJson and reportError come from StringListItem's companion, not
                            // from this class's own companion.
                            val jsonValue = StringListItem.parseJson(stringVal!!)
                            set = if (jsonValue.isJsonNull) {
                                mutableSetOf()
                            } else {
                                // Gson reads the array into a raw Set, so an array of "a" and "a"
                                // gives one entry; the item's set is then replaced by this one.
                                Gson().fromJson(jsonValue.toString(), Set::class.java) as MutableSet<String>
                            }
                        } catch (e: JsonSyntaxException) {
                            StringListItem.reportError()
                            Timber.e("malformed stringified object")
                            set = mutableSetOf()
                        }
                    }
                    item.value = set
                    // Reached only when decryption succeeds; JSON errors above fall back to an
                    // empty set and still reach this line.
                    item.modifiedAt = it.optString("modifiedAt") ?: ""
                } catch (e: DecryptionError) {
                    StringListItem.reportError()
                }
            }

            return item
        }

    }

}
