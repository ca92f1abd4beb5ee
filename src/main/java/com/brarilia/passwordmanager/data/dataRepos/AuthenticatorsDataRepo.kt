/*
 * Keeps an in-memory map of authenticator records keyed by id, published through LiveData, and
 * mirrors saves and deletes into the vault held by VaultManager. Writes run on the inherited
 * coroutine scope and change the vault first. They then update the map on the main thread and can
 * reload this data type. The map is filled by handing decrypted vault objects to loadAllData,
 * which is followed by a SyncDataResultsEvent.
 */
package com.brarilia.passwordmanager.data.dataRepos

import androidx.lifecycle.MutableLiveData
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.datasource.conversion.AuthenticatorConversion
import com.brarilia.passwordmanager.events.SyncDataResultsEvent
import com.lanretro.helper.VaultsLoader
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.VaultDataObject
import de.greenrobot.event.EventBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.authenticator.model.Authenticator2
import vault.cache.DecryptedObjects

class AuthenticatorsDataRepo(
    private val accountDataRepo : AccountsDataRepo,
    bdCoroutineScope: BdCoroutineScope
) : DataRepository<Authenticator2, VaultDataObject.Authenticator>(bdCoroutineScope) {

    /**
     * As a getter, this reads vaultDataType on each access rather than once at construction.
     */
    override val dataType get() = vaultDataType
    private val vaultDataType = VaultsLoader.VaultDataType.AUTHENTICATOR

    val recordsLiveData = MutableLiveData<HashMap<String, Authenticator2>>()
    /**
     * Null until the first load and again after clearData.
     */
    val recordValues get() = recordsLiveData.value?.values

    // get authenticator from account Id
    fun getAuthenticatorForAccount(accountId: String): Authenticator2? = accountDataRepo.getAccountById(accountId)?.authenticatorId?.let { authenticatorId ->
        if (authenticatorId.isNotEmpty()) {
            getById(authenticatorId)
        } else {
            // An empty id means the account has no authenticator linked.
            null
        }
    }

    /**
     * Returns the number of authenticators stored in the vault.
     */
    suspend fun countAuthenticators() = VaultManager.getInstance()?.authenticatorCount ?: 0

    override fun removeById(id: String, shouldSync: Boolean) {
        val vaultManager = VaultManager.getInstance() ?: return
        // With no VaultManager or a vault that is not ready, the call does nothing and reports
        // nothing.
        if (isVaultReady()) {
            scope.scope.launch {
                vaultManager.deleteAuthenticator(id)
                // Runs after the vault delete so that accounts stop pointing at the removed
                // authenticator.
                accountDataRepo.clearAuthenticatorId(id)
                withContext(Dispatchers.Main) {
                    recordsLiveData.value?.remove(id)
                    // Removing in place does not notify observers, so the same map is assigned
                    // again to trigger them.
                    recordsLiveData.value = recordsLiveData.value
                }
                if (shouldSync) VaultManager.getInstance()?.vaultsLoader?.load(dataType)
            }
        }
    }

    override fun saveRecord(record: Authenticator2, shouldSync: Boolean) {
        val vaultManager = VaultManager.getInstance() ?: return
        if (isVaultReady()) {
            scope.scope.launch {

                val key = VaultHelper.getKey()
                val obfuscationKey = VaultHelper.getObfuscationKey()
                // If either key is missing, the record is dropped without any error.
                if (key != null && obfuscationKey != null) {
                    val vaultRecord = AuthenticatorConversion.convertTo(record, key = key, obfuscationKey = obfuscationKey)
                    vaultRecord?.let {
                        val success = saveEntity(vaultManager, vaultRecord)
                        // Success is a nullable result here, so a null counts as failure and skips
                        // both the reload and the map update.
                        if (success == true && shouldSync) VaultManager.getInstance()?.vaultsLoader?.load(dataType)

                        if (success == true) withContext(Dispatchers.Main) {
                            // If nothing has been loaded yet, the record is not cached; observers
                            // still receive the null map.
                            recordsLiveData.value?.let { data ->
                                data[record.recordId] = record
                            }
                            recordsLiveData.value = recordsLiveData.value
                        }
                    }
                }
            }
        }
    }

    override fun clearData() {
        // postValue allows a call from any thread, and the null value makes loadFromVaultIfEmpty
        // decrypt again.
        recordsLiveData.postValue(null)
    }

    override fun updateFromVault(decryptedObjects: DecryptedObjects) {
        handleDecryptedObjects(decryptedObjects)
    }

    fun handleDecryptedObjects(decryptedObjects: DecryptedObjects) {
        loadAllData(decryptedObjects, recordsLiveData)
        EventBus.getDefault().post(SyncDataResultsEvent())
    }

    /**
     * Checks if we have decrypted data available, if not, kicks off a request to fetch it.
     */
    fun loadFromVaultIfEmpty() {
        if (recordsLiveData.value == null || recordsLiveData.value?.isEmpty() == true) {
            VaultManager.getInstance()?.decryptVaultData()?.let {
                handleDecryptedObjects(it)
            }
        }
    }

    fun findByNameAndUser(
        service: String?,
        userIdentifier: String
    ): List<Authenticator2>? {
        // Service is compared ignoring case and username exactly; the result is null when nothing
        // is loaded.
        return recordValues?.filter { it.service.equals(service, true) && it.username == userIdentifier }?.toList()
    }

}
