package com.brarilia.passwordmanager.amazoncognito

import app.breach.api.AccountBreachInfo
import app.breach.api.RecordInfo
import app.card.CardRecord
import app.account.VaultAccount
import app.di.AppComponentHolder
import app.tags.Tag
import com.brarilia.passwordmanager.backend.models.SyncStoreDataModel
import com.brarilia.passwordmanager.data.models.RecordType
import note.Note2
import settings.SettingsStore
import com.google.gson.Gson

object SyncRecordUtils {
    val TAG = SyncRecordUtils::class.java.simpleName

    fun parseSyncStoreData(model: String?): SyncStoreDataModel {
        return Gson().fromJson(model, SyncStoreDataModel::class.java)
    }

    fun clearStores() {
        SettingsStore.clearSyncStoreData()
        AppComponentHolder.getAppComponent().cognitoSyncManager.reset()
    }

    /**
     * Builds one Tag per tag name, listing every account, note or card that carries it, so a
     * record with two tag names lands in two tags. Returns null, not an empty map, when no record
     * has a tag.
     */
    fun groupEntitiesByKey(items: List<RecordInfo>): HashMap<String, Tag>? {
        val tagsByName = hashMapOf<String, Tag>()
        val filteredItems =
            items.filter {
                (it is VaultAccount || it is Note2 || it is CardRecord)
            }
        filteredItems.forEach { item ->
            val breachInfo = (item as AccountBreachInfo)

            addToGroups(
                tagsByName,
                breachInfo.recordId,
                breachInfo.tagNames,
                breachInfo.recordType,
            )
        }
        return if (tagsByName.isEmpty()) null else tagsByName
    }

    private fun addToGroups(
        groupedItems: HashMap<String, Tag>,
        itemId: String,
        tagNames: Collection<String>,
        recordType: RecordType,
    ) {
        for (tagName in tagNames) {
            val existingGroup = groupedItems[tagName]
            if (existingGroup != null) {
                existingGroup.addRecordId(itemId, recordType)
            } else {
                groupedItems[tagName] = Tag(name = tagName).apply { addRecordId(itemId, recordType) }
            }
        }
    }

    /*
    For a key like 'account:1234-5678' it should return "account" string.
     */
    fun extractKeyPrefix(key: String): String {
        val parts = key.split(":")
        // Only the part before the first colon is kept: 'a:b:c' gives 'a', and a key without a
        // colon gives an empty string.
        return if (parts.size >= 2) {
            parts[0]
        } else {
            ""
        }
    }
}
