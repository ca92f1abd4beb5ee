/*
 * Maps a BreachRecord to and from the vault's DeletedUnknownBreach object. convertTo copies the
 * breach key, the GUID and three timestamps into the vault builder, turning the date strings into
 * Unix seconds. convertFrom reads those fields back and formats the seconds into the record's date
 * strings. Both directions carry the same fields, except that an empty key comes back as "_".
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import app.breach.BreachRecord
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.lanretro.helper.VaultsLoader
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.data.DeletedUnknownBreach
import com.lanretro.vault.data.VaultDataObject

object DeletedUnknownBreachConversion : AbstractConverter() {

    val dataType = VaultsLoader.VaultDataType.DELETED_UNKNOWN_BREACH

    fun convertTo(entity: BreachRecord, key: SecureBinary, obfuscationKey: SecureBinary): DeletedUnknownBreach? {
        return runSafely {
            val builder =
                DeletedUnknownBreach.DeletedUnknownBreachBuilder(key, obfuscationKey)
                    .setBreachKey(stringToSecureString(entity.data.breachKey.value))
            builder.setCreatedAt(
                DateHelper.toUnixSeconds(entity.metadata.createdAt)
            )
                .setLastUsedAt(DateHelper.toUnixSeconds(entity.metadata.lastUsedAt))
                .setGuid(VaultIds.normalizeGuid(entity.id))
                .build().apply {
                    // The update time is not a builder field. It goes onto the built object, and
                    // convertFrom later reads it back as lastUpdatedAt.
                    setLastUpdate(DateHelper.toUnixSeconds(entity.metadata.modifiedAt))
                }

        }
    }

    fun convertFrom(vaultObject: VaultDataObject.DeletedUnknownBreach): BreachRecord {
        // This single formatted value is used for both the breach key's modifiedAt and the
        // record's modifiedAt, so the two always match.
        val lastEdit = DateHelper.formatUnixSeconds(vaultObject.lastUpdatedAt)
        return BreachRecord(
            id = vaultObject.guid,
            createdAt = DateHelper.formatUnixSeconds(vaultObject.createdAt)
        ).let {
            // An empty breach key is stored as "_"
            it.data.breachKey.value = vaultObject.breachKey.ifEmpty { "_" }
            it.data.breachKey.modifiedAt = lastEdit
            // Setting modifiedAt also moves lastUsedAt, so lastUsedAt is set after it.
            it.metadata.modifiedAt = lastEdit
            it.metadata.lastUsedAt = DateHelper.formatUnixSeconds(vaultObject.lastUsedAt)
            it
        }
    }
}
