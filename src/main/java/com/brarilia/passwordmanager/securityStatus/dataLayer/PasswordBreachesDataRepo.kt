/*
 * Keeps a cached set of decrypted password-breach strings that is rebuilt from the DAO, and
 * fetches remote breach data when the stored fetch time allows. getPasswordBreachesMapAsync runs
 * the load on the dbExecutor thread. The load first refills the set from the DAO, then either
 * fetches and saves new rows or reports progress 20. savePasswordBreaches stamps the fetch time,
 * inserts, and refills the set, so the cache always comes from what the DAO returns.
 */
package com.brarilia.passwordmanager.securityStatus.dataLayer

import breachcheck.shouldFetchPasswordBreaches
import com.brarilia.passwordmanager.data.dataRepos.BaseDataHolder
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.database.room.entities.EncryptedModelWrapper
import com.brarilia.passwordmanager.securityStatus.dataSource.HibpPasswordBreachesDataSource
import data.domain.AccountDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import app.breach.model.EncryptedPasswordBreachModel
import app.securitystatus.AccountSecurityStatus
import java.util.concurrent.ExecutorService

class PasswordBreachesDataRepo(
    private val passwordBreachesDao: AccountDao,
    private val dbExecutor: ExecutorService,
    private val sharedPrefs: BreachFetchTimestamps
) : BaseDataHolder<AccountSecurityStatus>() {
    /**
     * The set is cleared and refilled in place, never reassigned, so the instance a caller got
     * from an earlier load changes on every later refresh.
     */
    private var passwordBreaches: HashSet<String> = HashSet()

    override fun clearData() {
        passwordBreaches.clear()
    }

    /**
     * Returns an empty set when the vault is closed or either key is null, so a refresh then
     * empties the cache. Rows that decrypt to null are dropped, and equal strings collapse into
     * one entry.
     */
    private fun loadDecryptedPasswordBreaches(): HashSet<String> {
        return passwordBreachesDao.getAll().run {

            if (VaultHelper.isVaultOpen()) {
                val primaryKey = VaultHelper.getKey()
                val secondaryKey = VaultHelper.getObfuscationKey()
                if (primaryKey != null && secondaryKey != null) {
                    mapNotNull { EncryptedModelWrapper(it).decryptValue(primaryKey, secondaryKey) }.toHashSet()
                } else {
                    hashSetOf()
                }
            } else {
                hashSetOf()
            }
        }
    }

    private suspend fun getPasswordBreachesMap(
        scope: CoroutineScope,
        changeStatus: (progressPercentage: Int) -> Unit
    ): HashSet<String> {
        refreshPasswordBreaches()

        if (sharedPrefs.shouldFetchPasswordBreaches()) {
            val result = HibpPasswordBreachesDataSource().fetchData(scope, changeStatus)
            savePasswordBreaches(result)
        } else {
            // When no fetch is due, 20 is reported directly; in the fetch branch, progress is left
            // to fetchData through the same callback.
            changeStatus(20)
        }
        return passwordBreaches
    }

    fun getPasswordBreachesMapAsync(
        coroutineScope: CoroutineScope,
        callback: (progressPercentage: Int) -> Unit
    ): Deferred<HashSet<String>> {
        // Passes the async block's own scope, so fetchData sees cancellation of this Deferred.
        return coroutineScope.async(dbExecutor.asCoroutineDispatcher(), block = {
            getPasswordBreachesMap(this, callback)
        })
    }

    private fun refreshPasswordBreaches() {
        passwordBreaches.clear()
        passwordBreaches.addAll(loadDecryptedPasswordBreaches())
    }

    fun resetTimestamp() {
        sharedPrefs.setHibpPasswordBreachesFetchedAt(0)
    }

    fun savePasswordBreaches(passwordBreachList: List<EncryptedPasswordBreachModel>) {
        // Nothing is cleared before the insert, so older rows stay and reappear in the reloaded
        // set next to the new ones.
        sharedPrefs.setHibpPasswordBreachesFetchedAt()
        passwordBreachesDao.insertAll(passwordBreachList)
        refreshPasswordBreaches()
    }
}
