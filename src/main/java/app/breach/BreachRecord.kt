package app.breach

import app.breach.api.RecordInfo
import app.records.RecordMetadata
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper

/**
 * A breach of unknown origin that the user deleted, kept so it is not reported again.
 */
class BreachRecord(
    breachKey: String = "",
    createdAt: String = DateHelper.currentTimestampGmt(),
    val id: String = VaultIds.newGuid()
) : GSONModel, RecordInfo {

    var data: BreachFields = BreachFields(breachKey, createdAt)
    var metadata: RecordMetadata = RecordMetadata(createdAt)
    var version: String = LATEST_VERSION

    override val recordId: String
        get() = id

    override val recordType: RecordType
        get() = RecordType.DELETED_UNKNOWN_BREACH
}
