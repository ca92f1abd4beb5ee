/*
 * Decrypts a record's "value" field using the record id and key, parses the plain text as a JSON
 * array of strings, and returns it in a StringListItem along with "modifiedAt".
 */
package app.records

import app.crypto.keystore.CryptoHelper
import app.storage.model.StringListItem
import com.brarilia.passwordmanager.encryption.DecryptionError
import com.google.gson.JsonArray
import com.google.gson.JsonSyntaxException
import org.json.JSONObject
import java.util.ArrayList

object RecordJsonParser {
    fun parseRecordJson(key: String, recordId: String, jsonObject: JSONObject?): StringListItem {
        val result = StringListItem()
        if (jsonObject == null) return result
        val encryptedString = jsonObject.optString("value")
        try {
            val plainString = CryptoHelper.decrypt(recordId, key, encryptedString)
            // Empty plain text, JSON null and malformed JSON all give an empty list; malformed
            // JSON also reports an error.
            val list: List<String> = if (plainString.isNullOrEmpty()) {
                ArrayList()
            } else {
                try {
                    val jsonElement = StringListItem.parseJson(plainString)
                    if (jsonElement.isJsonNull) {
                        ArrayList()
                    } else {
                        toStringList(jsonElement.asJsonArray)
                    }
                } catch (e: JsonSyntaxException) {
                    StringListItem.reportError()
                    ArrayList()
                }
            }
            result.value = list.toMutableList()
            result.modifiedAt = jsonObject.optString("modifiedAt") ?: ""
        } catch (e: DecryptionError) {
            StringListItem.reportError()
        }
        return result
    }

    fun toStringList(jsonArray: JsonArray): List<String> {
        val result: MutableList<String> = ArrayList()
        for (e in jsonArray) {
            // Each element is read with asString, so the array is expected to hold string-readable
            // primitives.
            result.add(e.asString)
        }
        return result
    }
}
