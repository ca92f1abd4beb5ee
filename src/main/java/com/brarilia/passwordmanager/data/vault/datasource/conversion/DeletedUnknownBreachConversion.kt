package com.brarilia.passwordmanager.data.vault.datasource.conversion

import app.securitystatus.BreachRecord
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.lanretro.helper.VaultsLoader
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.data.DeletedUnknownBreach
import com.lanretro.vault.data.VaultDataObject

object DeletedUnknownBreachConversion : AbstractConverter() {

    val dataType = VaultsLoader.VaultDataType.DELETED_UNKNOWN_BREACH

    /**
     * Builds the vault record from a breach record. The breach key and the three timestamps are
     * converted to vault form using both keys.
     */
    fun convertTo(entity: BreachRecord, key: SecureBinary, obfuscationKey: SecureBinary): DeletedUnknownBreach {
        return runSafely {
            val builder =
                DeletedUnknownBreach.DeletedUnknownBreachBuilder(key, obfuscationKey)
                    .setBreachKey(stringToSecureString(entity.data.breachValue.value))
            builder.setCreatedAt(
                DateHelper.toUnixSeconds(entity.timestamps.createdAt)
            )
                .setLastUsedAt(DateHelper.toUnixSeconds(entity.timestamps.lastUsedAt))
                .setGuid(VaultIds.normalizeGuid(entity.guid))
                .build().apply {
                    // The last-update time is set on the built object, not through the builder.
                    setLastUpdate(DateHelper.toUnixSeconds(entity.timestamps.lastUpdatedAt))
                }

        }
    }

    fun convertFrom(vaultObject: VaultDataObject.DeletedUnknownBreach): BreachRecord {
        // Formatted once and reused for the value, data and record timestamps, so all three carry
        // the same edit time.
        val lastEdit = DateHelper.formatUnixSeconds(vaultObject.lastUpdatedAt)
        return BreachRecord(
            guid = vaultObject.guid,
            createdAt = DateHelper.formatUnixSeconds(vaultObject.createdAt)
        ).let {
            // An empty breach key is stored as "_"
            it.data.breachValue.value = vaultObject.breachKey.ifEmpty { "_" }
            it.data.breachValue.modifiedAt = lastEdit
            it.data.modifiedAt = lastEdit
            // Repeats the createdAt given to the constructor, so the timestamps block also holds
            // the vault value.
            it.timestamps.createdAt = DateHelper.formatUnixSeconds(vaultObject.createdAt)
            it.timestamps.lastUpdatedAt = lastEdit
            it.timestamps.lastUsedAt = DateHelper.formatUnixSeconds(vaultObject.lastUsedAt)
            it
        }
    }
}
