/*
 * Identifies a record by its RecordType and a string id.
 */
package app.breach.api

import com.brarilia.passwordmanager.data.models.RecordType

interface RecordInfo {
    val recordType: RecordType
    val recordId: String
}
