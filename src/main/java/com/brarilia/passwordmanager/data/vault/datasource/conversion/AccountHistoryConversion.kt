/*
 * Maps login history entries between the app's Credential and the vault's LoginHistory. convertTo
 * passes each string through stringToSecureString and builds the item with both keys inside
 * runSafely, whose nullable result the caller must handle. convertFrom copies a vault object's
 * fields back into a fresh Credential.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import app.account.Credential
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.lanretro.helper.VaultsLoader
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.data.LoginHistory
import com.lanretro.vault.data.VaultDataObject

object AccountHistoryConversion : AbstractConverter() {

    val dataType = VaultsLoader.VaultDataType.LOGIN_HISTORY

    fun convertTo(
        entity: Credential,
        key: SecureBinary,
        obfuscationKey: SecureBinary
    ): LoginHistory? {
        return runSafely {
            val itemBuilder = LoginHistory.LoginHistoryBuilder(key, obfuscationKey)

            // Both ids go through VaultIds.normalizeGuid here, while convertFrom copies guid and
            // associatedLoginId as read.
            val item = itemBuilder
                .setAssociatedLoginId(VaultIds.normalizeGuid(entity.aid))
                .setEmail(stringToSecureString(entity.email))
                .setUsername(stringToSecureString(entity.username))
                .setPassword(stringToSecureString(entity.password))
                .setCreatedAt(DateHelper.parseIsoDate(entity.createdAt))
                .setGuid(VaultIds.normalizeGuid(entity.id))
                .build()

            // This is set on the built item, not through the builder. convertFrom maps
            // lastUpdatedAt back to modifiedAt, so the modification time makes the round trip.
            item.lastUpdate = DateHelper.parseIsoDate(entity.modifiedAt)

            item
        }
    }

    fun convertFrom(vaultObject: VaultDataObject.LoginHistory): Credential {
        return Credential().also {
            it.id = vaultObject.guid
            it.aid = vaultObject.associatedLoginId
            it.email = vaultObject.email
            it.username = vaultObject.userName
            it.password = vaultObject.password
            it.createdAt = DateHelper.formatUnixSeconds(vaultObject.createdAt)
            it.modifiedAt = DateHelper.formatUnixSeconds(vaultObject.lastUpdatedAt)
        }
    }
}
