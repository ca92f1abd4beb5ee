/*
 * Keeps a LiveData map from tag name to Tag, where each Tag holds the record ids and record types
 * linked to it. updateFromVault rebuilds the map in the background from the decrypted logins,
 * notes and cards, and clearData resets it to null. onRecordDeleted removes a record's tag links
 * in the vault and then drops the record from the cached map. updateRecordTags brings a record's
 * vault tag links in line with a wanted set of names by unlinking stale tags, linking tags found
 * by search and creating the rest, and then patches the cached map to match. saveRecord and
 * removeById do nothing here.
 */
package com.brarilia.passwordmanager.data.dataRepos

import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import app.breach.api.AccountBreachInfo
import app.tags.Tag
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.data.vault.datasource.conversion.TagConversion
import com.brarilia.passwordmanager.data.vault.unwrapResult
import com.lanretro.helper.VaultsLoader
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.VaultDataObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vault.cache.DecryptedObjects

class TagsDataRepo(bdCoroutineScope: BdCoroutineScope) :
    DataRepository<Tag, VaultDataObject.Tag>(bdCoroutineScope) {
    override val tag: String = TagsDataRepo::class.java.simpleName
    override val dataType = VaultsLoader.VaultDataType.TAGS
    /**
     * Null until the first build and again after clearData, so readers must handle null. Keyed by
     * name, so tags with different guids but the same name merge into one Tag.
     */
    val tagsMap = MutableLiveData<Map<String, Tag>>()

    override fun clearData() {
        // postValue hands the value to the main thread later, so a read right after this may still
        // see the old map.
        tagsMap.postValue(null)
    }

    override fun updateFromVault(decryptedObjects: DecryptedObjects) {
        // Returns at once; the rebuilt map is posted once the background job in init finishes.
        init(decryptedObjects)
    }

    suspend fun onRecordDeleted(vault: VaultManager, recordId: String, recordType: RecordType) {
        //we can have multiple tags
        val tagsIds = vault.getTagsForVaultItem(recordId) ?: emptyList()
        // Names are collected before the links are deleted below. Null or empty names are skipped
        // because the cached map is keyed by name.
        val tagNames = tagsIds.map { vault.getTagNameByGuid(it) }.filterNotNull().filter { it.isNotEmpty() }

        tagsIds.forEach { vault.deleteTagItem(it, recordId) }

        // the cached map is updated on the main thread
        withContext(Dispatchers.Main) {
            synchronized(tagsMap) {
                // When no map has been built yet, only the vault links are removed. Otherwise a
                // copy is edited and then assigned back.
                tagsMap.value?.toMutableMap()?.apply {
                    tagNames.forEach { tag ->
                        this[tag]?.removeRecordId(recordId, recordType)
                        // A name missing from the map gives null here, so it is neither changed
                        // nor removed.
                        if (this[tag]?.hasAnyRecords() == false) {
                            this.remove(tag)
                        }
                    }
                    // This runs on Main, so setValue takes effect at once, unlike the postValue
                    // used elsewhere.
                    tagsMap.value = this
                }
            }
        }
    }

    suspend fun updateRecordTags(
        vault: VaultManager,
        accountBreachInfo: AccountBreachInfo
    ) {
        val recordId = accountBreachInfo.recordId
        // The converted type is used for the vault calls, while the cache patch below uses the raw
        // accountBreachInfo.recordType.
        val recordType = VaultIds.toVaultDataType(accountBreachInfo.recordType)
        // tagNames is the full set of tag names the record should end up with. Names
        // already linked are struck out below, leaving only names still to link or create.
        val newTagNamesSet = accountBreachInfo.tagNames.toMutableSet()
        Log.d(tag, "newTagNamesSet: $newTagNamesSet")

        val tagsIds = vault.getTagsForVaultItem(recordId) ?: emptyList()
        Log.d(tag, "tagsIds: $tagsIds")

        // first remove tags which are not on the map

        val savedNamesTagsIds = tagsIds.associateWith {
            vault.getTagNameByGuid(it)
        }.filterValues { !it.isNullOrEmpty() } as MutableMap<String, String>

        // Example: saved names {work, bank} and wanted {bank, work} are equal sets, so nothing is
        // written and the cache is not touched.
        if (savedNamesTagsIds.values.toSet() == newTagNamesSet)
            return


        // Example: saved {g1: work, g2: home}, wanted {work, bank}: g1 is kept and "work" is
        // struck out, g2 is unlinked, and {bank} is left. Each entry is removed after it is
        // handled.
        val iterator = savedNamesTagsIds.iterator()
        while (iterator.hasNext()) {
            val element = iterator.next()
            if (newTagNamesSet.contains(element.value)) {
                newTagNamesSet.remove(element.value)
            } else {
                vault.deleteTagItem(element.key, recordId)
            }
            iterator.remove()
        }

        // let's check which tags exist in the vault and link them, vs creating more
        val iterator2 = newTagNamesSet.iterator()
        while (iterator2.hasNext()) {
            val tagName = iterator2.next()
            Log.d(tag, "searching tags: $tagName")
            // Only the first search hit is used. A null or empty result leaves the name in the
            // set, so a new tag is created for it below.
            val existingTag = vault.searchTags(tagName).unwrapResult()?.getOrNull(0)
            if (existingTag != null) {
                Log.d(tag, "Existing Tag has been found: $tagName")
                // Do normal link tag with record
                // loadTags keeps the tag's guid in the entry label
                val guid = existingTag.label
                vault.addTagItem(guid, recordId, recordType)
                // Names that were linked leave the set, so only names with no tag in the vault
                // remain.
                iterator2.remove()
            }
        }

        // save the new tags
        val vaultKey: SecureBinary = VaultHelper.getKey() ?: return
        newTagNamesSet.forEach { tagName ->
            val tagEntity = TagConversion.createTag(
                vaultKey,
                tagName,
                accountBreachInfo.recordId,
                recordType
            )
            Log.d(tag, "saving tag: $tagName")
            saveEntity(vault, tagEntity)
        }

        // Fake addition map manually

        synchronized(tagsMap) {
            // The patch is skipped when the map has not been built yet.
            tagsMap.value?.let { savedTagsMap ->
                savedTagsMap.toMutableMap().apply {
                    val newRecordId = accountBreachInfo.recordId
                    val newRecordType = accountBreachInfo.recordType
                    val newTagNamesSet = accountBreachInfo.tagNames
                    // First pass: the record is removed from every cached tag it no longer wants.
                    // A tag left with no records is dropped. These Tag objects are the same
                    // instances as in the current map value.
                    savedTagsMap.values.forEach { savedTag ->
                        if (savedTag.hasRecord(newRecordId, newRecordType) && newTagNamesSet.contains(
                                savedTag.name
                            ).not()
                        ) {
                            savedTag.removeRecordId(newRecordId, newRecordType)
                            if (!savedTag.hasAnyRecords()) this.remove(savedTag.name)
                        }
                    }
                    // Example: record r1 wants {bank}. If "bank" is missing, a new Tag("bank")
                    // holding r1 is added. If it exists without r1, r1 is added. If it already
                    // holds r1, nothing changes.
                    newTagNamesSet.forEach { tagName ->
                        when {
                            this.containsKey(tagName).not() -> {
                                this[tagName] = Tag(tagName).apply {
                                    addRecordId(newRecordId, newRecordType)
                                }
                            }
                            this[tagName]?.hasRecord(newRecordId, newRecordType) == false -> {
                                this[tagName]?.addRecordId(newRecordId, newRecordType)
                            }
                        }
                    }
                    tagsMap.postValue(this)
                }
            }
        }
    }

    /**
     * Tags are never saved directly; they change only through updateRecordTags and
     * onRecordDeleted.
     */
    override fun saveRecord(
        record: Tag,
        shouldSync: Boolean
    ) = Unit

    override fun removeById(
        id: String,
        syncVault: Boolean
    ) = Unit

    private fun init(decryptedObjects: DecryptedObjects) {
        launchWithVault { vault ->
            val newTagsMap = buildTagsMap(vault, decryptedObjects)

            // The count is of distinct tag names, not of tag guids.
            Log.d(tag, "Total Corvane tags: ${newTagsMap.size}")

            tagsMap.postValue(newTagsMap)
        }
    }

    companion object {
        @VisibleForTesting
        fun buildTagsMap(
            vault: VaultManager,
            decryptedObjects: DecryptedObjects
        ): Map<String, Tag> {
            val newTagsMap = mutableMapOf<String, Tag>()

            // Maps record id to type. If a guid appears in more than one list, the later putAll
            // wins, in the order cards, then notes, then logins.
            val addedRecordIdTypeMap = mutableMapOf<String, RecordType>().apply {
                putAll(decryptedObjects.logins.associate { it.guid to RecordType.ACCOUNT })
                putAll(decryptedObjects.notes.associate { it.guid to RecordType.NOTE })
                putAll(decryptedObjects.cards.associate { it.guid to RecordType.CARD })
            }

            // add the linked tags of every record
            addedRecordIdTypeMap.forEach { (recordId, recordType) ->
                addRecordTags(vault, newTagsMap, recordId, recordType)
            }

            return newTagsMap
        }

        fun addRecordTags(
            vault: VaultManager,
            newTagsMap: MutableMap<String, Tag>,
            recordId: String,
            recordType: RecordType
        ) {
            val tagsIds = vault.getTagsForVaultItem(recordId)

            // A null result means the record adds nothing to the map.
            if (tagsIds == null) {
                return
            }

            val tags = tagsIds.map { vault.getTagNameByGuid(it) }
                .filterNotNull().filter { it.isNotEmpty() }
            // Tags add up across records. Example: login r1 and card r2 both tagged "work" give
            // one Tag("work") holding both.
            tags.forEach { tagName ->
                if (newTagsMap[tagName] != null) {
                    newTagsMap[tagName]!!.addRecordId(recordId, recordType)
                } else {
                    val newTag = Tag(tagName).apply { addRecordId(recordId, recordType) }
                    newTagsMap[tagName] = newTag
                }
            }
        }
    }
}
