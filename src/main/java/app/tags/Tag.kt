/*
 * Keeps a named tag together with the record ids it is attached to, grouped by record type. The
 * ids sit in sets, so adding the same id twice changes nothing. To the rest of the app the tag is
 * itself a record of type TAG whose id is its name.
 */
package app.tags

import app.breach.api.RecordInfo
import com.brarilia.passwordmanager.data.models.RecordType

class Tag(val name: String) : RecordInfo {

    /**
     * A type gets its set on first add, so a type never added has no entry and the id getters
     * below return null, not an empty set.
     */
    private val recordIdsByType: MutableMap<RecordType, MutableSet<String>> = mutableMapOf()

    fun addRecordIds(collection: Collection<String>, recordType: RecordType) {
        if (!recordIdsByType.contains(recordType)) {
            recordIdsByType[recordType] = mutableSetOf()
        }
        recordIdsByType[recordType]?.addAll(collection)
    }

    fun addRecordId(id: String, recordType: RecordType) {
        if (!recordIdsByType.contains(recordType)) {
            recordIdsByType[recordType] = mutableSetOf()
        }
        recordIdsByType[recordType]?.add(id)
    }

    val accountIds: Set<String>?
        get() = recordIdsByType[RecordType.ACCOUNT]

    val cardIds: Set<String>?
        get() = recordIdsByType[RecordType.CARD]

    val noteIds: Set<String>?
        get() = recordIdsByType[RecordType.NOTE]

    /**
     * A type with no entry counts as zero.
     */
    fun getRecordCount(recordType: RecordType): Int = recordIdsByType[recordType]?.size ?: 0

    fun hasRecord(recordId: String, recordType: RecordType): Boolean {
        return recordIdsByType[recordType]?.contains(recordId) ?: false
    }

    /**
     * Takes a nullable id; only non-null ids are ever added, so a null id finds nothing.
     */
    fun hasRecordId(recordId: String?, recordType: RecordType): Boolean {
        return recordIdsByType[recordType]?.contains(recordId) ?: false
    }

    fun hasAnyRecords(): Boolean {
        // True if any type's set is non-empty; a type whose ids were all removed keeps an empty
        // set, which does not count.
        return recordIdsByType.values.find { list -> list.isNotEmpty() }?.isNotEmpty() ?: false
    }

    fun removeRecordId(recordId: String?, recordType: RecordType) {
        recordId?.let {
            recordIdsByType[recordType]?.remove(recordId)
        }
    }

    override val recordId: String
        get() = name

    override val recordType: RecordType
        get() = RecordType.TAG

    /**
     * Two tags are equal only if both name and the full id map match, so same-named tags with
     * different ids differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Tag
        if (name != other.name) return false
        if (recordIdsByType != other.recordIdsByType) return false
        return true
    }

    /**
     * The hash includes the mutable id map, so it changes whenever ids are added or removed.
     */
    override fun hashCode() = name.hashCode() * 31 + recordIdsByType.hashCode()
}
