/*
 * Keeps decrypted credit-card records in a LiveData map keyed by id and mirrors edits into the
 * vault. Saves and deletes run their vault, tag and file work on a background coroutine, then
 * change the map on the main thread and re-emit it. When shouldSync is set, they also ask the
 * vaults loader to reload wallet data.
 */
package com.brarilia.passwordmanager.data.dataRepos

import androidx.lifecycle.MutableLiveData
import app.card.CardRecord
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.datasource.conversion.CardConversion
import com.lanretro.helper.VaultsLoader
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.VaultDataObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vault.cache.DecryptedObjects

class WalletDataRepo(
    bdCoroutineScope: BdCoroutineScope,
    private val tagsRepo: TagsDataRepo,
    private val filesRepo: FilesDataRepo
) :
    DataRepository<CardRecord, VaultDataObject.Card>(bdCoroutineScope) {
    override val dataType: VaultsLoader.VaultDataType = VaultsLoader.VaultDataType.WALLET_CREDIT_CARD
    private val recordsLiveData = MutableLiveData<HashMap<String, CardRecord>>()

    fun findRecord(id: String): CardRecord? {
        // Returns null when no map has been published yet or when the id is absent.
        val recordMap = recordsLiveData.value
        return recordMap?.get(id)
    }

    suspend fun countCards(): Int {
        // Falls back to zero when no vault manager exists.
        return VaultManager.getInstance()?.creditCardCount ?: 0
    }

    fun publishDecrypted(decryptedObjects: DecryptedObjects) {
        loadAllData(decryptedObjects, recordsLiveData)
    }

    override fun updateFromVault(decryptedObjects: DecryptedObjects) {
        publishDecrypted(decryptedObjects)
    }

    override fun saveRecord(record: CardRecord, shouldSync: Boolean) {
        val vaultManager = VaultManager.getInstance()
        // Without a manager or a ready vault, the save is silently dropped.
        if (vaultManager == null || !isVaultReady()) {
            return
        }
        scope.scope.launch {
            // A record that fails conversion aborts the whole save, including the tag update.
            val card = CardConversion.convertTo(record) ?: return@launch
            val saved = saveEntity(vaultManager, card)
            // Reload only after a confirmed save; a false or null result still updates the tags
            // and the map.
            if (saved == true && shouldSync) {
                VaultManager.getInstance()?.vaultsLoader?.load(this@WalletDataRepo.dataType)
            }
            tagsRepo.updateRecordTags(vaultManager, record)
            withContext(Dispatchers.Main) {
                val recordsMap: HashMap<String, CardRecord>? = recordsLiveData.getValue()
                recordsMap?.put(record.id, record)
                // Setting the same map again notifies observers of the in-place change; setValue
                // must run on the main thread.
                recordsLiveData.setValue(recordsLiveData.getValue())
            }
        }
    }

    override fun clearData() {
        // postValue may be called from any thread, unlike setValue.
        recordsLiveData.postValue(null)
    }

    override fun removeById(id: String, shouldSync: Boolean) {
        val vaultManager = VaultManager.getInstance()
        if (vaultManager == null || !isVaultReady()) {
            return
        }
        scope.scope.launch {
            // The decrypted snapshot is taken before deleteCreditCard and handed to the file
            // cleanup.
            val decrypted = vaultManager.decryptVaultData()
            tagsRepo.onRecordDeleted(vaultManager, id, RecordType.CARD)
            vaultManager.deleteCreditCard(id)
            filesRepo.deleteByEntityId(decrypted, id)
            withContext(Dispatchers.Main) {
                val recordsMap: HashMap<String, CardRecord>? = recordsLiveData.getValue()
                recordsMap?.remove(id)
                recordsLiveData.setValue(recordsLiveData.getValue())
            }
            if (shouldSync) {
                VaultManager.getInstance()?.vaultsLoader?.load(this@WalletDataRepo.dataType)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun getRecords(): MutableLiveData<HashMap<String?, CardRecord?>?> = recordsLiveData as MutableLiveData<HashMap<String?, CardRecord?>?>
}
