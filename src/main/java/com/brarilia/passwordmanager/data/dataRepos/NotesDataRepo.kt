/*
 * Keeps an in-memory map of decrypted notes keyed by id, exposed as LiveData, and mirrors saves
 * and deletions to the vault. A vault refresh replaces the map through loadAllData and then posts
 * a SyncDataResultsEvent. Saves and removals run on the repository scope: they write to the vault
 * first, then patch the map on the main thread. Both writes return early, doing nothing, when
 * there is no VaultManager instance or the vault isn't ready.
 */
package com.brarilia.passwordmanager.data.dataRepos

import androidx.lifecycle.MutableLiveData
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.datasource.conversion.NoteConversion
import com.brarilia.passwordmanager.events.SyncDataResultsEvent
import com.lanretro.helper.VaultsLoader
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.VaultDataObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import note.Note2
import de.greenrobot.event.EventBus
import vault.cache.DecryptedObjects

class NotesDataRepo(
    bdCoroutineScope: BdCoroutineScope,
    private val tagsRepo: TagsDataRepo,
    private val filesRepo: FilesDataRepo
) : DataRepository<Note2, VaultDataObject.Note>(bdCoroutineScope) {

    private val vaultDataType = VaultsLoader.VaultDataType.NOTES

    val records = MutableLiveData<HashMap<String, Note2>>()

    /**
     * Returns 0 when there is no VaultManager instance.
     */
    suspend fun countNotes(): Int {
        return VaultManager.getInstance()?.noteCount ?: 0
    }

    fun updateRecords(decryptedObjects: DecryptedObjects) {
        loadAllData(decryptedObjects, records)
        EventBus.getDefault().post(SyncDataResultsEvent())
    }

    override fun updateFromVault(decryptedObjects: DecryptedObjects) {
        updateRecords(decryptedObjects)
    }

    /**
     * Tags are updated before conversion. If NoteConversion returns null, nothing is saved and the
     * map is left alone. A vault reload happens only when saveEntity returns true and shouldSync
     * is set.
     */
    override fun saveRecord(record: Note2, shouldSync: Boolean) {
        val vaultManager = VaultManager.getInstance() ?: return
        if (!isVaultReady()) {
            return
        }

        scope.scope.launch {
            tagsRepo.updateRecordTags(vaultManager, record)
            val convert = NoteConversion.convertTo(record)
            convert?.let { note ->
                val success = saveEntity(vaultManager, note)
                if (success == true && shouldSync) {
                    VaultManager.getInstance()?.vaultsLoader?.load(dataType)
                }
                withContext(Dispatchers.Main) {
                    val currentMap = records.value
                    // If the map is still null because it was never loaded or was cleared, the put
                    // is skipped.
                    currentMap?.put(record.id, record)
                    // Re-emit the same map so observers are notified
                    records.value = records.value
                }
            }
        }
    }

    override fun clearData() {
        // Uses postValue so it can be called off the main thread. Until the next load, getValues
        // and findById return null.
        records.postValue(null)
    }

    override fun removeById(id: String, shouldSync: Boolean) {
        val vaultManager = VaultManager.getInstance() ?: return
        if (!isVaultReady()) {
            return
        }
        scope.scope.launch {
            // The vault data is decrypted before the note is deleted, so filesRepo receives the
            // objects as they were before the delete.
            val decryptedObjects = vaultManager.decryptVaultData()
            tagsRepo.onRecordDeleted(vaultManager, id, RecordType.NOTE)
            vaultManager.deleteNote(id)
            filesRepo.deleteByEntityId(decryptedObjects, id)

            withContext(Dispatchers.Main) {
                val currentMap = records.value
                currentMap?.remove(id)
                // Re-emit the same map so observers are notified
                records.value = records.value
            }
            // Unlike saveRecord, this reload doesn't depend on the delete succeeding.
            if (shouldSync) {
                VaultManager.getInstance()?.vaultsLoader?.load(dataType)
            }
        }
    }

    override val dataType: VaultsLoader.VaultDataType
        get() = vaultDataType

    fun getValues(): Collection<Note2>? {
        return records.value?.values
    }

    fun findById(id: String): Note2? {
        return records.value?.get(id)
    }
}
