/*
 * Describes a record that links one account to one authenticator. The constructor builds a
 * Gson-serializable payload from the two ids and gives the payload and the metadata the same
 * creation timestamp. The record's id and type come from RecordInfo.
 */
package app.authenticator.model

import app.breach.api.RecordInfo
import com.brarilia.passwordmanager.data.models.RecordType
import app.json.AccountRecordJson
import app.records.RecordMetadata
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper

/**
 * The two raw ids are transient, so Gson leaves them out. data is built once at construction, so
 * assigning accountId or authenticatorId later leaves the prefixed ids in data unchanged.
 */
class AccountLink(
    @Transient var accountId: String = "",
    @Transient var authenticatorId: String = "",
    createdAt: String = DateHelper.currentTimestampGmt(),
    private val id: String = VaultIds.newGuid()
) : GSONModel, RecordInfo {
    /**
     * The record id comes from the private id, which defaults to a new GUID for each link.
     */
    override val recordId: String
        get() = id

    override val recordType: RecordType
        get() = RecordType.ACC_TO_AUTH

    // Stored ids carry their record type prefix
    var data = AccountLinkData(
        AccountRecordJson.ACCOUNT_PREFIX + accountId,
        AccountRecordJson.AUTHENTICATOR_PREFIX + authenticatorId,
        createdAt
    )

    var metadata = RecordMetadata(createdAt)

    var version = "2"
}
