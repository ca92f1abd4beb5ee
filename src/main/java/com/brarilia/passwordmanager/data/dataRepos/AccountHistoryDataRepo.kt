/*
 * Keeps a LiveData map of login-history credentials keyed by id, filled from decrypted vault
 * objects and then edited after saves and deletions. Vault refreshes go through populateRecords
 * into the base-class loader. Both write paths change the map on the main thread and reassign the
 * same map, so observers are notified.
 */
package com.brarilia.passwordmanager.data.dataRepos

import app.account.Credential
import androidx.lifecycle.MutableLiveData
import vault.cache.DecryptedObjects
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.datasource.conversion.AccountHistoryConversion
import com.lanretro.helper.VaultsLoader
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.VaultDataObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountHistoryDataRepo(bdCoroutineScope: BdCoroutineScope) :
    DataRepository<Credential, VaultDataObject.LoginHistory>(bdCoroutineScope) {

    override val dataType = VaultsLoader.VaultDataType.LOGIN_HISTORY

    val records: MutableLiveData<HashMap<String, Credential>> = MutableLiveData()

    override fun clearData() {
        // Posts null, not an empty map, so the in-place edits below do nothing until the next
        // load.
        records.postValue(null)
    }

    override fun removeById(id: String, sync: Boolean) {
    }

    fun populateRecords(decryptedObjects: DecryptedObjects) {
        loadAllData(decryptedObjects, records)
    }

    override fun updateFromVault(decryptedObjects: DecryptedObjects) {
        populateRecords(decryptedObjects)
    }

    suspend fun deleteHistoryForLogin(
        vaultManager: VaultManager,
        decryptedObjects: DecryptedObjects, loginId: String
    ) {
        val loginHistoryEntries = decryptedObjects.loginHistory

        val associatedHistory = mutableListOf<VaultDataObject.LoginHistory>()


        // An entry matches when its associated login id equals loginId; if nothing matches, only
        // the reassignment below runs.
        for (history in loginHistoryEntries) {
            val entityLoginId = history.associatedLoginId
            if (entityLoginId == loginId) {
                associatedHistory.add(history)
            }
        }

        val guids = mutableListOf<String>()
        for (history in associatedHistory) {
            guids.add(history.guid)
        }

        guids.forEach {
            vaultManager.deleteLoginHistory(it)
        }
        // LiveData.value must be set on the main thread, and reassigning the same edited map is
        // what notifies observers.
        withContext(Dispatchers.Main) {
            for (guid in guids) {
                records.value?.remove(guid)
            }
            records.value = records.value
        }
    }

    override fun saveRecord(record: Credential, shouldSync: Boolean) {
        val vaultManager = VaultManager.getInstance() ?: return

        // If the vault isn't ready, or a key or converted entity is missing, the record never
        // reaches the map.
        if (isVaultReady()) {


            scope.scope.launch {
                val key = VaultHelper.getKey() ?: return@launch
                val obfuscationKey = VaultHelper.getObfuscationKey() ?: return@launch
                val entity =
                    AccountHistoryConversion.convertTo(record, key, obfuscationKey)
                        ?: return@launch
                val entitySaved = saveEntity(vaultManager, entity)
                // Comparing with true skips the reload on a null or false result, but the map is
                // still updated.
                if (entitySaved == true && shouldSync) {
                    VaultManager.getInstance()?.vaultsLoader?.load(dataType)
                }
                withContext(Dispatchers.Main) {
                    records.value?.put(record.id, record)
                    records.value = records.value
                }


            }
        }
    }
}
