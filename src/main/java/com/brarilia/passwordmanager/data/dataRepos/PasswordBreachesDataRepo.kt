/*
 * Keeps password breach records in a LiveData map keyed by record ID, filled from decrypted vault
 * objects through the base class's loadAllData. Saves and removals run only when a VaultManager
 * exists and the vault is ready. The vault work runs on the repository's coroutine scope, then the
 * map is updated on the main thread so observers see it. When shouldSync is set, the loader
 * reloads this data type afterwards.
 */
package com.brarilia.passwordmanager.data.dataRepos

import androidx.lifecycle.MutableLiveData
import app.breach.PasswordBreach
import vault.cache.DecryptedObjects
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.datasource.conversion.PasswordBreachesConversion
import com.lanretro.helper.VaultsLoader
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.VaultDataObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PasswordBreachesDataRepo(bdCoroutineScope: BdCoroutineScope) : DataRepository<PasswordBreach, VaultDataObject.PasswordBreach>(bdCoroutineScope) {

    override val dataType = VaultsLoader.VaultDataType.PASSWORD_BREACHES

    /**
     * Null until loaded and again after clearData, so getRecordValues returns null rather than an
     * empty collection then.
     */
    private val records = MutableLiveData<HashMap<String, PasswordBreach>>()

    fun getRecordValues(): Collection<PasswordBreach>? = records.value?.values

    fun loadRecords(decryptedObjects: DecryptedObjects) {
        loadAllData(decryptedObjects, records)
    }

    override fun updateFromVault(decryptedObjects: DecryptedObjects) {
        loadRecords(decryptedObjects)
    }

    override fun removeById(id: String, shouldSync: Boolean) {
        VaultManager.getInstance()?.let { vaultManager ->
            if (isVaultReady()) {
                scope.scope.launch {
                    vaultManager.deletePasswordBreaches(id)
                    withContext(Dispatchers.Main) {
                        // If the map was never loaded, nothing is removed and the reassignment
                        // below stays null.
                        records.value?.remove(id)
                        // Re-assign so observers are notified of the changed map
                        records.value = records.value
                    }

                    if (shouldSync) {
                        VaultManager.getInstance()?.vaultsLoader?.load(dataType)
                    }
                }
            }
        }
    }

    override fun clearData() {
        // postValue lets clearing be called from any thread; the null reaches observers later on
        // the main thread.
        records.postValue(null)
    }

    override fun saveRecord(record: PasswordBreach, shouldSync: Boolean) {
        VaultManager.getInstance()?.let { vaultManager ->
            if (isVaultReady()) {
                scope.scope.launch {
                    val vaultKey = VaultHelper.getKey()
                    val obfuscationKey = VaultHelper.getObfuscationKey()
                    // A missing key or a null conversion result skips both the vault save and the
                    // map update.
                    if (vaultKey != null && obfuscationKey != null) {
                        PasswordBreachesConversion.convertTo(record, vaultKey, obfuscationKey)?.let {
                            when {
                                // Reload happens only when saveEntity returns exactly true; the
                                // map update below runs either way.
                                saveEntity(vaultManager, it) == true && shouldSync -> VaultManager.getInstance()?.vaultsLoader?.load(dataType)
                            }

                            withContext(Dispatchers.Main) {
                                records.value?.put(record.recordId, record)
                                records.value = records.value
                            }
                        }
                    }
                }
            }
        }
    }
}
