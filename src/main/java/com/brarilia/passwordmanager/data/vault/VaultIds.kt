/*
 * Converts record ids into the braced GUID form and maps record types to loader data types.
 * normalizeRecordId strips a type prefix and passes the rest to normalizeGuid. normalizeGuid keeps
 * a string that already matches the braced pattern, or else rebuilds one from a bare hex run.
 * newGuid produces ids in the same braced form.
 */
package com.brarilia.passwordmanager.data.vault

import androidx.annotation.VisibleForTesting
import com.brarilia.passwordmanager.data.models.RecordType
import com.lanretro.helper.VaultsLoader
import java.util.UUID

object VaultIds {
    /**
     * The braces are required, and \w accepts letters, digits and underscore, so an unbraced UUID
     * does not match.
     */
    private val GUID_REGEX = "\\{\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}\\}".toRegex()

    /**
     * A non-matching id needs at least 32 characters, or substring throws, and any characters past
     * 32 are dropped. For example "0123456789ABCDEF0123456789ABCDEF" becomes
     * "{01234567-89ab-cdef-0123-456789abcdef}".
     */
    fun normalizeGuid(id: String) = if (isGuid(id)) {
        id
    } else {
        "{" + id.lowercase().substring(0, 8) + "-" +
            id.lowercase().substring(8, 12) + "-" +
            id.lowercase().substring(12, 16) + "-" +
            id.lowercase().substring(16, 20) + "-" +
            id.lowercase().substring(20, 32) + "}"
    }

    /**
     * Removes the type prefix (for example [RecordType.ACCOUNT] + ":") to
     * normalize [id] into a valid GUID string.
     *
     * @param id id to normalize
     * @return normalized guid
     */
    fun normalizeRecordId(id: String): String {
        var tempGuid = id
        // Each replace starts from the original id, so the last type in enum order whose string
        // appears in id decides the result. For "AccountHistory:{...}", ACCOUNT matches first but
        // removes nothing, then ACCOUNTHISTORY strips its prefix.
        RecordType.values().forEach { type ->
            if (id.contains(type.type, ignoreCase = true)) {
                tempGuid =
                    id.replace(
                        oldValue = type.type + ":",
                        newValue = "",
                        ignoreCase = true,
                    )
            }
        }

        return normalizeGuid(tempGuid)
    }

    /**
     * A helper method to generate a new GUID
     *
     * @return the new GUID.
     */
    fun newGuid(): String = String.format("{%s}", UUID.randomUUID().toString())

    /**
     * The when must be exhaustive, so any new RecordType has to be mapped here. ADDRESS, UNDEFINED
     * and ACC_TO_AUTH throw.
     */
    fun toVaultDataType(type: RecordType) = when (type) {
        RecordType.NOTE -> VaultsLoader.VaultDataType.NOTES

        RecordType.ACCOUNT -> VaultsLoader.VaultDataType.LOGINS

        RecordType.ACCOUNTHISTORY -> VaultsLoader.VaultDataType.LOGIN_HISTORY

        RecordType.ADDRESS ->
            throw IllegalArgumentException("$type is NOT implemented")
        RecordType.SUBDOMAIN -> VaultsLoader.VaultDataType.ASSOCIATED_URL
        RecordType.UNDEFINED ->
            throw IllegalArgumentException("$type is NOT implemented")

        RecordType.AUTHENTICATOR -> VaultsLoader.VaultDataType.AUTHENTICATOR

        RecordType.ACC_TO_AUTH ->
            throw IllegalArgumentException("$type is NOT implemented")

        RecordType.PASSWORD_BREACHES -> VaultsLoader.VaultDataType.PASSWORD_BREACHES

        RecordType.DELETED_UNKNOWN_BREACH -> VaultsLoader.VaultDataType.DELETED_UNKNOWN_BREACH

        RecordType.CARD -> VaultsLoader.VaultDataType.WALLET_CREDIT_CARD

        RecordType.TAG -> VaultsLoader.VaultDataType.TAGS

        RecordType.FILE -> VaultsLoader.VaultDataType.FILE
    }

    @VisibleForTesting
    fun isGuid(guid: String): Boolean {
        return GUID_REGEX.matches(guid)
    }
}
