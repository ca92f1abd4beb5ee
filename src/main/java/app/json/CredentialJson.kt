/*
 * Builds a Credential from JSON: timestamps and aid are copied as plain strings, while email,
 * username and password are decrypted with CryptoHelper using the credential id and key.
 */
package app.json

import app.account.Credential
import app.crypto.keystore.CryptoHelper
import org.json.JSONObject

object CredentialJson {

    fun parseCredential(key: String, credentialId: String, jsonObject: JSONObject?) =
        Credential(id = credentialId).let { credential ->

            jsonObject?.let {
                // getString throws JSONException when a field is absent, and a null decrypt result
                // becomes an empty string.
                credential.createdAt = it.getString("createdAt")
                credential.modifiedAt = it.getString("modifiedAt")
                credential.aid = it.getString("aid")
                credential.email = CryptoHelper.decrypt(credentialId, key, it.getString("email")) ?: ""
                credential.username = CryptoHelper.decrypt(credentialId, key, it.getString("username")) ?: ""
                credential.password = CryptoHelper.decrypt(credentialId, key, it.getString("password")) ?: ""
            }
            credential
        }
}
