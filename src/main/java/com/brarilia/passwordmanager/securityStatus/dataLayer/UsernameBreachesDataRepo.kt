/*
 * Keeps a map from decrypted username id to the breaches stored for it, rebuilt from the DAO. The
 * async getter runs on the dbExecutor thread and first empties the map. If breach checks are
 * enabled in preferences, it reloads from the DAO and then fetches and saves when the stored fetch
 * time allows. Otherwise it reports progress 30 and returns the map empty. saveUsernameBreaches
 * replaces every stored row before reloading.
 */
package com.brarilia.passwordmanager.securityStatus.dataLayer

import breachcheck.shouldFetchUsernameBreaches
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.data.dataRepos.BaseDataHolder
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.database.room.entities.EncryptedModelWrapper
import com.brarilia.passwordmanager.securityStatus.dataSource.HibpUsernameDataSource
import data.domain.NoteDao
import app.di.AppComponentHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import app.securitystatus.AccountSecurityStatus
import app.breach2.EncryptedUsernameWebsitesBreachesModel
import app.breach2.UsernameBreach
import java.util.concurrent.ExecutorService

class UsernameBreachesDataRepo(
    private val usernameBreachesDao: NoteDao,
    private val dbExecutor: ExecutorService,
    private val sharedPrefs: BreachFetchTimestamps
) : BaseDataHolder<AccountSecurityStatus>() {
    private var breachesByUsername: MutableMap<String, ArrayList<UsernameBreach>> = mutableMapOf()

    override fun clearData() {
        breachesByUsername.clear()
    }

    private fun loadDecryptedUsernameBreaches(): MutableMap<String, ArrayList<UsernameBreach>> {
        // The accounts list is only checked for null; a null list yields an empty map even with
        // the vault open.
        val accounts = AppComponentHolder.getSessionComponent().accountsDataRepo.getAllData()
        val result = LinkedHashMap<String, ArrayList<UsernameBreach>>()

        if (accounts != null && VaultHelper.isVaultOpen()) {
            val primaryKey = VaultHelper.getKey()
            val secondaryKey = VaultHelper.getObfuscationKey()
            if (primaryKey != null && secondaryKey != null) {
                usernameBreachesDao.getAll()
                    .forEach { encryptedBreachModel ->
                        val usernameId = EncryptedModelWrapper(encryptedBreachModel).decryptValue(primaryKey, secondaryKey)
                        // Rows whose id decrypts to null are skipped, and rows that share an id go
                        // into one list. Example: rows decrypting to "a", "b", "a" give {"a": two
                        // breaches, "b": one breach}, keyed in first-seen order.
                        usernameId?.let { id ->
                            if (result.containsKey(id)) {
                                result[id]?.add(UsernameBreach(id, encryptedBreachModel))
                            } else {
                                result[id] = arrayListOf(UsernameBreach(id, encryptedBreachModel))
                            }
                        }
                    }
            }
        }
        return result
    }

    private suspend fun getUsernameBreachesMap(
        scope: CoroutineScope,
        changeStatus: (progressPercentage: Int) -> Unit
    ): MutableMap<String, ArrayList<UsernameBreach>> {
        // Clearing first means the disabled branch returns an empty map instead of entries from an
        // earlier load.
        breachesByUsername.clear()

        if (AppPreferences.isBreachChecksEnabled(PManagerApplication.instance)) {
            refreshUsernameBreaches()

            if (sharedPrefs.shouldFetchUsernameBreaches()) {
                val result = HibpUsernameDataSource().fetchData(scope, changeStatus)
                saveUsernameBreaches(result)
            } else {
                changeStatus(30)
            }
        } else {
            // The disabled branch reports the same 30 as the no-fetch branch, so callers see equal
            // progress either way.
            changeStatus(30)
        }
        return breachesByUsername
    }

    fun getUsernameBreachesMapAsync(
        coroutineScope: CoroutineScope,
        callback: (progressPercentage: Int) -> Unit
    ): Deferred<MutableMap<String, ArrayList<UsernameBreach>>> {
        // Runs on the database executor and hands the async block's own scope to the fetch.
        return coroutineScope.async(dbExecutor.asCoroutineDispatcher(), block = {
            getUsernameBreachesMap(this, callback)
        })
    }

    private fun refreshUsernameBreaches() {
        breachesByUsername.clear()
        breachesByUsername.putAll(loadDecryptedUsernameBreaches())
    }

    fun resetTimestamp() {
        sharedPrefs.setHibpUsernameBreachesFetchedAt(0)
    }

    fun saveUsernameBreaches(usernameBreaches: List<EncryptedUsernameWebsitesBreachesModel>) {
        sharedPrefs.setHibpUsernameBreachesFetchedAt()
        // The DAO is cleared before the insert, so the new list replaces all stored username
        // breaches rather than adding to them.
        usernameBreachesDao.clear()
        usernameBreachesDao.insertAll(usernameBreaches)
        refreshUsernameBreaches()
    }
}
