/*
 * Converts notes between the app's Note2 model and the vault's Note object. convertTo builds the
 * vault note through NoteFactory from the title, text, favorite flag, color, timestamps and
 * normalized GUID, then sets the update time on the result. convertFrom rebuilds a Note2 and also
 * fetches its tag names from the vault through TagConversion.getTagNames. That lookup is the only
 * reason it needs a VaultManager.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import app.security.NoteFactory
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.migration.replaceNoteTags
import com.lanretro.helper.VaultsLoader
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.Note
import com.lanretro.vault.data.VaultDataObject
import note.Note2

object NoteConversion : AbstractConverter() {

    val dataType = VaultsLoader.VaultDataType.NOTES

    fun convertTo(entity: Note2): Note? {
        return runSafely {
            NoteFactory.create(
                stringToSecureString(entity.titleText),
                stringToSecureString(entity.notes),
                entity.isMarkedFavorite,
                null,
                stringToSecureString(entity.colorHex),
                DateHelper.toUnixSeconds(entity.createdAt),
                DateHelper.toUnixSeconds(entity.lastUsedAt),
                VaultIds.normalizeGuid(entity.id)
            ).apply {
                setLastUpdate(DateHelper.toUnixSeconds(entity.updatedAt))
            }
        }
    }

    fun convertFrom(vault: VaultManager, vaultObject: VaultDataObject.Note): Note2 {
        return Note2(
            vaultObject.title,
            vaultObject.info,
            vaultObject.isFavorite,
            vaultObject.color,
            DateHelper.formatUnixSeconds(vaultObject.createdAt),
            vaultObject.guid
        ).apply {
            this.updateModifiedAt(DateHelper.formatUnixSeconds(vaultObject.lastUpdatedAt))
            this.setLastUsedAt(DateHelper.formatUnixSeconds(vaultObject.lastUsedAt))
            // Tags are looked up by the note's GUID. When the lookup fails or finds no tags,
            // getTagNames hands back an empty list instead of null.
            replaceNoteTags(TagConversion.getTagNames(vault, vaultObject.guid))
        }
    }
}
