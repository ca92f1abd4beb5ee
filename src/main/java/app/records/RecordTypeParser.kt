/*
 * Maps a type string to its RecordType by comparing it case-insensitively with each known type's
 * text in the listed order. A string that differs from a type's text only in letter case still
 * matches, and an unmatched string gives UNDEFINED instead of failing.
 */
package app.records

import com.brarilia.passwordmanager.data.models.RecordType

object RecordTypeParser {
    /**
     * The first match wins, which only matters if two types share the same text.
     */
    fun parseRecordType(value: String): RecordType = when {
        value.equals(RecordType.NOTE.type, true) -> RecordType.NOTE
        value.equals(RecordType.ACCOUNT.type, true) -> RecordType.ACCOUNT
        value.equals(RecordType.ACCOUNTHISTORY.type, true) -> RecordType.ACCOUNTHISTORY
        value.equals(RecordType.ADDRESS.type, true) -> RecordType.ADDRESS
        value.equals(RecordType.AUTHENTICATOR.type, true) -> RecordType.AUTHENTICATOR
        value.equals(RecordType.ACC_TO_AUTH.type, true) -> RecordType.ACC_TO_AUTH
        value.equals(RecordType.PASSWORD_BREACHES.type, true) -> RecordType.PASSWORD_BREACHES
        value.equals(RecordType.DELETED_UNKNOWN_BREACH.type, true) -> RecordType.DELETED_UNKNOWN_BREACH
        value.equals(RecordType.CARD.type, true) -> RecordType.CARD
        value.equals(RecordType.FILE.type, true) -> RecordType.FILE
        else -> RecordType.UNDEFINED
    }
}
