/*
 * Builds vault Tags objects and reads tag names back from the vault. getTagNames resolves an
 * item's tag GUIDs to names. createTag makes a tag for one item. createTags turns a map of tag
 * names into one Tags object per name, linked to the account, note and card IDs stored under that
 * name.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import app.tags.Tag
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.lanretro.helper.VaultsLoader
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.Tags

object TagConversion : AbstractConverter() {

    val dataType = VaultsLoader.VaultDataType.TAGS

    fun getTagNames(vault: VaultManager, entityGuid: String): List<String> {
        return runSafely {
            val tagsGuids = vault.getTagsForVaultItem(entityGuid)
            // Tag GUIDs whose name lookup returns null are dropped. A null GUID list, or a null
            // from runSafely, gives an empty list.
            tagsGuids?.mapNotNull { vault.getTagNameByGuid(it) }
        } ?: emptyList()
    }

    fun createTag(key: SecureBinary, name: String, relatedEntityId: String, type: VaultsLoader.VaultDataType): Tags {
        return Tags.TagsBuilder(key).setTagName(stringToSecureString(name)).setTagItem(relatedEntityId, type).build()
    }

    fun createTags(entities: HashMap<String, Tag>, key: SecureBinary): List<Tags>? {
        val tags = mutableListOf<Tags>()
        entities.entries.forEach {
            val tagBuilder = Tags.TagsBuilder(key)
            tagBuilder.setTagName(stringToSecureString(it.key))
            // Account, note and card IDs are each normalized and linked with their own vault data
            // type. A null ID list adds nothing.
            it.value.accountIds?.forEach { guid -> tagBuilder.setTagItem(VaultIds.normalizeGuid(guid), VaultsLoader.VaultDataType.LOGINS) }
            it.value.noteIds?.forEach { guid -> tagBuilder.setTagItem(VaultIds.normalizeGuid(guid), VaultsLoader.VaultDataType.NOTES) }
            it.value.cardIds?.forEach { guid -> tagBuilder.setTagItem(VaultIds.normalizeGuid(guid), VaultsLoader.VaultDataType.WALLET_CREDIT_CARD) }
            tags.add(tagBuilder.build())
        }
        // An empty input map returns null rather than an empty list.
        return tags.ifEmpty { null }
    }
}
