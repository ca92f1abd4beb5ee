/*
 * Maps authenticator entries between the app's Authenticator2 and the vault's Authenticator.
 * convertTo reads the dates from the entity's metadata, passes strings through
 * stringToSecureString and builds the item with both keys inside runSafely, giving a nullable
 * result. convertFrom rebuilds an Authenticator2 and then fills in its metadata dates.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import app.authenticator.model.Authenticator2
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.lanretro.helper.VaultsLoader
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.data.Authenticator
import com.lanretro.vault.data.VaultDataObject

object AuthenticatorConversion : AbstractConverter() {

    val dataType = VaultsLoader.VaultDataType.AUTHENTICATOR

    fun convertTo(
        entity: Authenticator2,
        key: SecureBinary,
        obfuscationKey: SecureBinary
    ): Authenticator? {
        return runSafely {
            val itemBuilder = Authenticator.AuthenticatorBuilder(key, obfuscationKey)

            val item = itemBuilder
                .setUsername(stringToSecureString(entity.username))
                .setService(stringToSecureString(entity.service))
                .setKey(stringToSecureString(entity.key))
                .setCreatedAt(DateHelper.parseIsoDate(entity.metadata.createdAt))
                .setLastUsedAt(DateHelper.parseIsoDate(entity.metadata.lastUsedAt))
                .setGuid(VaultIds.normalizeGuid(entity.recordId))
                .build()

            // The metadata's modifiedAt is set on the built item rather than through the builder.
            // convertFrom returns it to modifiedAt by way of lastUpdatedAt.
            item.lastUpdate = DateHelper.parseIsoDate(entity.metadata.modifiedAt)

            item
        }
    }

    fun convertFrom(vaultObject: VaultDataObject.Authenticator): Authenticator2 {
        // The arguments are positional, in the order service, userName, key, createdAt, guid.
        // Reordering them would silently mismatch fields wherever they share a type.
        return Authenticator2(
            vaultObject.service,
            vaultObject.userName,
            vaultObject.key,
            DateHelper.formatUnixSeconds(vaultObject.createdAt),
            vaultObject.guid
        ).also {
            it.metadata.modifiedAt = DateHelper.formatUnixSeconds(vaultObject.lastUpdatedAt)
            it.metadata.lastUsedAt = DateHelper.formatUnixSeconds(vaultObject.lastUsedAt)
        }
    }
}
