/*
 * Models a password breach as a GSON record that other code can look up by id and type.
 * Constructor values go into an EncryptedBreachFields payload and the creation time into
 * RecordMetadata. The accessors read the wrapped values back, and updateFrom swaps in another
 * breach's payload and sets a new modification time.
 */
package app.breach

import app.breach.api.RecordInfo
import com.brarilia.passwordmanager.data.models.RecordType
import app.records.RecordMetadata
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import java.util.Date

class PasswordBreach(
    password: String = "",
    domain: String = "",
    type: String = "",
    breachId: String = "",
    breachTimestamp: String = "",
    createdAt: String = DateHelper.currentTimestampGmt(),
    val id: String = VaultIds.newGuid()
) : GSONModel, RecordInfo {

    var data: EncryptedBreachFields = EncryptedBreachFields(
        password,
        type,
        domain,
        breachId,
        breachTimestamp
    )
    var metadata: RecordMetadata = RecordMetadata(createdAt)
    var version: String = LATEST_VERSION

    val password: String
        get() = data.password.value

    /**
     * Parsed on every read from the stored date string, using DateHelper's pattern.
     */
    val breachDate: Date
        get() = DateHelper.parseDate(data.date.value, DateHelper.getDatePattern())

    /**
     * Two breaches are equal when their passwords match, even if id, domain or date differ;
     * hashCode follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is PasswordBreach) {
            this.password == other.password
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return password.hashCode()
    }

    override val recordId: String
        get() = id

    override val recordType: RecordType
        get() = RecordType.PASSWORD_BREACHES

    fun getDomain() : String {
        return data.domain.value
    }

    fun updateFrom(newPasswordBreach: PasswordBreach) {
        // The other breach's payload object is taken by reference, so later edits through either
        // breach show in both.
        data = newPasswordBreach.data
        metadata.modifiedAt = DateHelper.currentTimestampGmt()
    }
}
const val LATEST_VERSION = "2"
