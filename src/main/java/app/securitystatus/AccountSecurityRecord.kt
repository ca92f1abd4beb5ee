/*
 * Pairs an account id with a mutable security status category, and carries the guid and byte value
 * required by EncryptedPasswordBreach, readable from JSON through Gson.
 */
package app.securitystatus

import app.breach.model.EncryptedPasswordBreach
import com.brarilia.common.GSONModel
import com.google.gson.Gson

class AccountSecurityRecord(val accountId: String, var securityStatusCategory: String) : GSONModel, EncryptedPasswordBreach {

    override var guid = ""
    override var value = ByteArray(0)

    companion object {

        // Returns null for null or empty input instead of parsing it.
        fun fromJson(gson: Gson, value: String?): AccountSecurityRecord? {
            return if (value != null && value.isNotEmpty()) {
                gson.fromJson(value, AccountSecurityRecord::class.java)
            } else null
        }
    }
}
