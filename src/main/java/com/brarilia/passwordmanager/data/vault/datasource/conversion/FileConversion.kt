/*
 * Maps a VaultItem file record to and from the vault's File object. convertTo first works out the
 * parent entity type. It then puts the name, type, owning entity ID, parent type, GUID and
 * timestamps into the builder, turning date strings into Unix seconds. convertFrom does the
 * reverse and formats the seconds back into strings. IDs are normalized through VaultIds on the
 * way in, but are kept as stored on the way out.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import app.vault2.VaultItem
import com.brarilia.passwordmanager.data.models.fileModels.getParentEntityType
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.lanretro.helper.VaultsLoader
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.data.File
import com.lanretro.vault.data.VaultDataObject

object FileConversion : AbstractConverter() {

    val dataType = VaultsLoader.VaultDataType.FILE

    fun convertTo(entity: VaultItem, key: SecureBinary, obfuscationKey: SecureBinary): File? {
        return runSafely {
            // The parent entity type is derived from the item by getParentEntityType. It is stored
            // as a string next to the entity ID, and convertFrom reads it back as
            // parentEntityType.
            val parentEntityType = entity.getParentEntityType()
            File.FileBuilder(key, obfuscationKey)
                .setName(stringToSecureString(entity.data.name.value))
                .setType(stringToSecureString(entity.data.type.value))
                .setEntityID(VaultIds.normalizeRecordId(entity.data.entityID.value))
                .setCreatedAt(DateHelper.toUnixSeconds(entity.metadata.createdAt))
                .setLastUsedAt(DateHelper.toUnixSeconds(entity.metadata.lastUsedAt))
                .setGuid(VaultIds.normalizeGuid(entity.id))
                .setEntityType(stringToSecureString(parentEntityType))
                .build().apply {
                    setLastUpdate(DateHelper.toUnixSeconds(entity.metadata.modifiedAt))
                }
        }
    }

    fun convertFrom(vaultObject: VaultDataObject.File): VaultItem {
        return VaultItem(
            vaultObject.guid,
            DateHelper.formatUnixSeconds(vaultObject.createdAt),
            vaultObject.name,
            vaultObject.type,
            vaultObject.entityId,
            vaultObject.parentEntityType
        ).apply {
            // lastUsedAt and modifiedAt are not constructor arguments. They are set after
            // construction from the vault's lastUsedAt and lastUpdatedAt seconds.
            metadata.lastUsedAt = DateHelper.formatUnixSeconds(vaultObject.lastUsedAt)
            metadata.modifiedAt = DateHelper.formatUnixSeconds(vaultObject.lastUpdatedAt)
        }
    }
}
