/*
 * Converts accounts between a JSON string, whose text fields are each encrypted, and Account
 * objects. parseAccount decrypts each text field using the account id and key, copies counters and
 * dates as plain values, and keeps the input string in rawJson. serializeAccount starts from that
 * rawJson, so keys it does not write are kept, then re-encrypts the text fields. The nested data
 * and timestamps objects go through AccountData and AccountTimestamps.
 */
package com.brarilia.passwordmanager.utils

import com.brarilia.passwordmanager.encryption.DecryptionError

import app.passwords.core.models.accounts.Account
import app.passwords.core.models.accounts.AccountData
import app.passwords.core.models.accounts.AccountTimestamps
import app.passwords.core.crypto.CryptoUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

object AccountParsingUtils {
    private val TAG = AccountParsingUtils::class.simpleName

    /**
     * Built on first use; it is only needed when the stored JSON has no data or timestamps object.
     */
    private val gson by lazy { Gson() }

    @JvmStatic
    fun parseAccount(value: String, key: String): Account? {
        // A malformed string or a failed decryption yields null rather than a partly filled
        // account.
        try {
            val json = JSONObject(value)

            // id and password use getString, so if either key is missing a JSONException is thrown
            // and null is returned; the other fields use optString, which gives "" when the key is
            // absent.
            val id = json.getString("id")
            val acc = Account(id)
            // Kept so that serializeAccount can preserve keys that this parser does not map.
            acc.rawJson = value
            acc.password = CryptoUtils.decrypt(id, key, json.getString("password")).orEmpty()

            acc.domain = CryptoUtils.decrypt(id, key, json.optString("domain")).orEmpty()
            acc.label = CryptoUtils.decrypt(id, key, json.optString("label")).orEmpty()
            acc.username = CryptoUtils.decrypt(id, key, json.optString("username")).orEmpty()
            acc.email = CryptoUtils.decrypt(id, key, json.optString("email")).orEmpty()
            acc.formHost = CryptoUtils.decrypt(id, key, json.optString("form_host")).orEmpty()
            acc.pageHost = CryptoUtils.decrypt(id, key, json.optString("page_host")).orEmpty()
            acc.loginUrl = CryptoUtils.decrypt(id, key, json.optString("login_url")).orEmpty()
            acc.protocol = CryptoUtils.decrypt(id, key, json.optString("protocol")).orEmpty()
            // Dates, counters and the favorite flag are stored unencrypted; optInt gives 0 and
            // optBoolean false when the key is missing.
            acc.lastUsedAt = json.optString("lastUsedAt")
            acc.createdAt = json.optString("createdAt")
            acc.modifiedAt = json.optString("modifiedAt")
            acc.pushed = json.optInt("pushed")
            acc.timesUsed = json.optInt("times_used")
            acc.userModifiedAt = json.optString("userModifiedAt")
            acc.isFavorite = json.optBoolean("is_favorite")
            acc.data = AccountData.fromJson(key, id, json.optJSONObject("data"))
            acc.timestamps = AccountTimestamps.fromJson(key, id, json.optJSONObject("timestamps"))

            return acc
        } catch (ignored: JSONException) {
        } catch (e: DecryptionError) {
        }
        return null
    }

    @JvmStatic
    fun serializeAccount(key: String, acc: Account): String {
        // rawJson must hold valid JSON, otherwise the JSONException propagates to the caller.
        val json = JSONObject(acc.rawJson)
        val id = acc.id
        json.put("domain", CryptoUtils.encrypt(key, id, acc.domain).orEmpty())
        json.put("label", CryptoUtils.encrypt(key, id, acc.label).orEmpty())
        json.put("username", CryptoUtils.encrypt(key, id, acc.username).orEmpty())
        json.put("email", CryptoUtils.encrypt(key, id, acc.email).orEmpty())
        json.put("password", CryptoUtils.encrypt(key, id, acc.password).orEmpty())
        // An existing nested object is reused so that its unmapped keys survive; otherwise one is
        // built from acc.data with Gson.
        val accountDataJson = if (json.has("data")) {
            json.getJSONObject("data")
        } else {
            JSONObject(gson.toJson(acc.data, AccountData::class.java))
        }
        // encrypt writes into accountDataJson, which the next line stores back under "data".
        acc.data.encrypt(key, id, accountDataJson)
        json.put("data", accountDataJson)
        json.put("form_host", CryptoUtils.encrypt(key, id, acc.formHost).orEmpty())
        json.put("page_host", CryptoUtils.encrypt(key, id, acc.pageHost).orEmpty())
        json.put("login_url", CryptoUtils.encrypt(key, id, acc.loginUrl).orEmpty())
        json.put("protocol", CryptoUtils.encrypt(key, id, acc.protocol).orEmpty())
        val timestampJson = if (json.has("timestamps")) {
            json.getJSONObject("timestamps")
        } else {
            JSONObject(gson.toJson(acc.timestamps, AccountTimestamps::class.java))
        }
        acc.timestamps.encrypt(key, id, timestampJson)
        json.put("timestamps", timestampJson)
        // Written as plain values, matching how parseAccount reads them.
        json.put("is_favorite", acc.isFavorite)
        json.put("createdAt", acc.createdAt)
        json.put("times_used", acc.timesUsed)
        json.put("pushed", acc.pushed)
        json.put("modifiedAt", acc.modifiedAt)
        json.put("userModifiedAt", acc.userModifiedAt)
        json.put("lastUsedAt", acc.lastUsedAt)
        json.put("version", acc.version)
        return json.toString()
    }
}
