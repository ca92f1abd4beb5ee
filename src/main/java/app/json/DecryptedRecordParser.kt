/*
 * Turns one stored JSON record into a SubdomainEntry. The "value" string is decrypted with the
 * account id and key, the plaintext is read as SubdomainInfo by the app's shared Gson, and the
 * record's "modifiedAt" string is attached.
 */
package app.json

import app.account.SubdomainEntry
import app.account.SubdomainInfo
import app.crypto.keystore.CryptoHelper
import app.di.AppComponentHolder
import org.json.JSONObject

object DecryptedRecordParser {

    @JvmStatic
    fun decryptRecord(encryptionKey: String, accountId: String, json: JSONObject?): SubdomainEntry? {
        if (json == null) return null
        val value = json.optString("value")
        val decrypted = CryptoHelper.decrypt(
            accountId,
            encryptionKey,
            value
        )

        // Only the Gson read and the entry creation are guarded here, and any exception there
        // gives null; the decrypt call above sits outside the try.
        return try {
            val data = AppComponentHolder.getAppComponent().gson.fromJson(
                decrypted,
                SubdomainInfo::class.java
            )
            val modifiedAt = json.optString("modifiedAt")
            SubdomainEntry(
                data,
                modifiedAt
            )
        } catch (ex: Exception) {
            null
        }
    }
}
