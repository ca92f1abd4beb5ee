/*
 * Models a vault file record with an id, an ItemFields payload and RecordMetadata, both stamped
 * with the creation time. It builds a display name from the name and type fields and reports
 * itself as a RecordInfo of type FILE.
 */
package app.vault2

import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import java.util.Locale
import app.records.RecordMetadata
import app.breach.api.RecordInfo

class VaultItem(
    val id: String = VaultIds.newGuid(),
    createdAt: String = DateHelper.currentTimestampGmt(),
    name: String? = null,
    type: String? = null,
    entityId: String? = null,
    parentEntityType: String? = null
) : GSONModel, RecordInfo {

    override val recordId: String
        get() = id

    override val recordType: RecordType
        get() = RecordType.FILE

    /**
     * The creation timestamp is passed in as the timestamp for all four fields, so they start with
     * the same time as metadata.
     */
    var data: ItemFields = ItemFields(name, type, entityId, createdAt)

    var metadata = RecordMetadata(createdAt)

    var version: String = "2"

    var parentEntityType: String? = parentEntityType

    val displayName: String
        get() {
            var name: String
            // For example, name "report" with type "PDF" gives "report.pdf", lowercased with the
            // default locale; an empty type gives just "report".
            if (data.type.value.isNotEmpty()) {
                name = data.name.value + "." + data.type.value.lowercase(Locale.getDefault())
            } else {
                name = data.name.value
            }
            return name
        }

    override fun equals(other: Any?): Boolean {
        return other is VaultItem && (data == other.data && id == other.id)
    }

    override fun hashCode(): Int {
        // Hashes only data while equals also checks id; equal items share equal data, so they
        // still hash the same.
        return data.hashCode()
    }

}
