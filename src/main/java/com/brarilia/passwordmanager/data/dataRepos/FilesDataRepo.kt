/*
 * Keeps an in-memory map of vault file items, keyed by id, in LiveData and mirrors saves and
 * deletions to the vault through VaultManager. Writes act only when a VaultManager instance exists
 * and isVaultReady() is true; otherwise they return without doing anything. Each write runs on the
 * inherited coroutine scope, then switches to the main thread to change the map in place and
 * reassign it. The map is filled from decrypted vault objects through publishRecords, and
 * clearData posts null.
 */
package com.brarilia.passwordmanager.data.dataRepos

import androidx.lifecycle.MutableLiveData
import app.vault2.VaultItem
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.data.filemanager.FileRepository
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.datasource.conversion.FileConversion
import com.lanretro.helper.VaultsLoader
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.VaultDataObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vault.cache.DecryptedObjects

class FilesDataRepo(bdCoroutineScope: BdCoroutineScope) :
        DataRepository<VaultItem, VaultDataObject.File>(bdCoroutineScope) {
    override val dataType = VaultsLoader.VaultDataType.FILE

    val recordsLiveData: MutableLiveData<HashMap<String, VaultItem>> = MutableLiveData()


    override fun updateFromVault(decryptedObjects: DecryptedObjects) {
        publishRecords(decryptedObjects)
    }

    fun deleteByEntityId(decryptedObjects: DecryptedObjects, entityId: String) {
        // Collects the guids of every file whose entityId matches and removes them all without
        // triggering a reload.
        decryptedObjects.files.filter { it.entityId == entityId }.map { it.guid }.also { items ->
            removeCollection(items, false)
        }
    }

    override fun clearData() {
        recordsLiveData.postValue(null)
    }

    override fun saveRecord(record: VaultItem, shouldSync: Boolean) {
        saveCollection(listOf(record), shouldSync)
    }

    fun saveCollection(records: List<VaultItem>, shouldSync: Boolean) {
        val vaultManager = VaultManager.getInstance() ?: return

        if (isVaultReady()) {
            scope.scope.launch {
                val key = VaultHelper.getKey() ?: return@launch
                val obfuscationKey = VaultHelper.getObfuscationKey() ?: return@launch

                // Holds only the result of the last record that converted, so with two records
                // where the first saves and the second fails, no reload happens; null means
                // nothing converted.
                var hadSuccess: Boolean? = null
                for (fileModel in records) {
                    val fileDataObject = FileConversion.convertTo(fileModel, key, obfuscationKey) ?: continue

                    hadSuccess = saveEntity(vaultManager, fileDataObject)
                }
                if ((hadSuccess == true) && shouldSync)
                    VaultManager.getInstance()?.vaultsLoader?.load(dataType)

                withContext(Dispatchers.Main) {
                    // Changes the existing map in place, so while the LiveData holds null (before
                    // loading or after clearData) nothing is added.
                    recordsLiveData.value?.putAll(records.associateBy { it.id })
                    // Reassigning the same map instance is what notifies observers of the in-place
                    // change.
                    recordsLiveData.value = recordsLiveData.value
                }
            }
        }
    }

    override fun removeById(id: String, shouldSync: Boolean) {
        val vaultManager = VaultManager.getInstance() ?: return
        if (isVaultReady()) {
            scope.scope.launch {
                vaultManager.deleteFile(id)
                // Local file storage is cleared only after the vault entry is deleted.
                FileRepository.removeFiles(PManagerApplication.instance, listOf(id))
                withContext(Dispatchers.Main) {
                    recordsLiveData.value?.remove(id)
                    recordsLiveData.value = recordsLiveData.value
                }
                if (shouldSync)
                    // A single removal forces a full refresh, while removeCollection reloads only
                    // the file data type.
                    vaultManager.forceRefresh()
            }

        }
    }

    fun removeCollection(ids: List<String>, shouldSync: Boolean) {
        val vaultManager = VaultManager.getInstance() ?: return
        if (isVaultReady()) {
            scope.scope.launch {
                for (id in ids) {
                    vaultManager.deleteFile(id)
                }
                FileRepository.removeFiles(PManagerApplication.instance, ids)
                withContext(Dispatchers.Main) {
                    for (id in ids) {
                        recordsLiveData.value?.remove(id)
                    }
                    recordsLiveData.value = recordsLiveData.value
                }
                if (shouldSync) {
                    VaultManager.getInstance()?.vaultsLoader?.load(dataType)
                }
            }

        }
    }

    fun getGuids(): List<String>? {
        // Null signals that the vault is not ready, as opposed to an empty list of files.
        if (!isVaultReady()) return null
        return VaultManager.getInstance()?.decryptVaultData()?.files?.map { it.guid }
    }


    /**
     * Yields 0 when no VaultManager instance exists.
     */
    suspend fun getFileCount() = VaultManager.getInstance()?.fileCount ?: 0


    fun publishRecords(decryptedObjects: DecryptedObjects) {
        loadAllData(decryptedObjects, recordsLiveData)
    }
}
