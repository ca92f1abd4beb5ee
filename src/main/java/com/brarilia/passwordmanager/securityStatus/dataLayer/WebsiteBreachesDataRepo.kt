/*
 * Keeps a map from domain to the set of stored website breaches and refreshes it from two remote
 * sources in turn. Each source runs only when its fetch-time check passes and the scope is still
 * active. Its results are merged so that only entries missing from the map are inserted. After
 * each insert the map is rebuilt and a WebsiteBreachesChangedEvent is posted on the default
 * EventBus. A null source result merges nothing and leaves that source's fetch time as it was.
 */
package com.brarilia.passwordmanager.securityStatus.dataLayer

import breachcheck.shouldFetchBrariliaWebsiteBreaches
import breachcheck.shouldFetchHibpWebsiteBreaches
import com.brarilia.passwordmanager.data.dataRepos.BaseDataHolder
import com.brarilia.passwordmanager.securityStatus.dataSource.BrariliaBreachesDataSource
import com.brarilia.passwordmanager.securityStatus.dataSource.HibpBreachesDataSource
import data.domain.WalletDao
import app.logout.LogoutEvent
import events.WebsiteBreachesChangedEvent
import app.breach.hibp.HibpBreach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import app.breach.model.WebsiteBreachModel
import de.greenrobot.event.EventBus
import app.breach3.DomainBreaches
import app.securitystatus.AccountSecurityStatus
import java.util.concurrent.ExecutorService

class WebsiteBreachesDataRepo(
    private val websiteBreachesDao: WalletDao,
    private val dbExecutor: ExecutorService,
    private val sharedPrefs: BreachFetchTimestamps
) : BaseDataHolder<AccountSecurityStatus>() {

    /**
     * Unlike the other repos, this field is reassigned on every refresh. A map returned earlier is
     * not updated later, and the synchronized lock in the merge is whichever instance is current
     * at that moment.
     */
    private var breachesByWebsite: MutableMap<String, MutableSet<WebsiteBreachModel>> =
        mutableMapOf()

    override fun clearData() {
        breachesByWebsite.clear()
    }

    /**
     * This is not a suspend function, so both fetches block the executor thread. isActive is
     * checked between steps, so a cancelled scope skips the remaining fetches and progress reports
     * but still returns the current map.
     */
    private fun fetchWebsitesBreachesMap(
        scope: CoroutineScope,
        changeStatus: (progressPercentage: Int) -> Unit
    ): MutableMap<String, MutableSet<WebsiteBreachModel>> {

        refreshWebsiteBreaches()
        //get websites breaches
        if (sharedPrefs.shouldFetchHibpWebsiteBreaches())
            if (scope.isActive) {

                val hibpBreaches = HibpBreachesDataSource().fetchHibpBreaches()
                saveLocalWebsiteBreaches(hibpBreaches)
            }
        if (scope.isActive) {
            changeStatus(10)
        }

        if (sharedPrefs.shouldFetchBrariliaWebsiteBreaches())
            if (scope.isActive) {
                val brariliaBreaches = BrariliaBreachesDataSource().fetchBrariliaBreaches()
                saveRemoteWebsiteBreaches(brariliaBreaches)
            }
        if (scope.isActive) {
            changeStatus(10)
        }
        return breachesByWebsite
    }

    fun getWebsitesBreachesMapAsync(
        coroutineScope: CoroutineScope,
        callback: (progressPercentage: Int) -> Unit
    ): Deferred<MutableMap<String, MutableSet<WebsiteBreachModel>>> {
        // The caller's coroutineScope is passed, not the async block's scope. isActive therefore
        // tracks the outer scope, and cancelling only this Deferred does not stop the steps.
        return coroutineScope.async(dbExecutor.asCoroutineDispatcher(), block = {
            fetchWebsitesBreachesMap(coroutineScope, callback)
        })
    }

    /**
     * Runs even for an empty list, so each merge rebuilds the map and posts the change event.
     */
    private fun saveWebsiteBreaches(breaches: List<WebsiteBreachModel>) {
        websiteBreachesDao.insertAll(breaches)
        notifyWebsiteBreachesChanged()
    }

    private fun refreshWebsiteBreaches() {
        breachesByWebsite = mutableMapOf()

        websiteBreachesDao.getAll()
            .forEach {
                // Rows are grouped by domain, and duplicates within a domain collapse according to
                // WebsiteBreachModel equality.
                breachesByWebsite[it.domain] =
                    (breachesByWebsite[it.domain] ?: mutableSetOf())
                        .also { set -> set.add(it) }
            }
    }

    /**
     * Only the Hibp website fetch time is reset; the Brarilia fetch time is untouched.
     */
    fun resetTimestamp() {
        sharedPrefs.setHibpWebsiteBreachesFetchedAt(0)
    }

    private fun notifyWebsiteBreachesChanged() {
        refreshWebsiteBreaches()
        EventBus.getDefault().post(WebsiteBreachesChangedEvent())
    }

    private fun mergeWebsiteBreaches(remoteWebsiteBreaches: List<WebsiteBreachModel>) {
        synchronized(breachesByWebsite) {
            val breachesToSave = mutableListOf<WebsiteBreachModel>()
            remoteWebsiteBreaches.forEach {
                // Blank domains are skipped. Example: with the map {"x.com": {A}} and input [A, B
                // for x.com, C with a blank domain], only B is saved. Equal items within one input
                // list are all added, because the map is not updated during the loop.
                if (it.domain.isNotBlank())
                    if (breachesByWebsite.contains(it.domain)) {
                        //if local list not contain this item add it
                        if (breachesByWebsite[it.domain]?.contains(it) == false) {
                            breachesToSave.add(it)
                        }
                    } else {
                        breachesToSave.add(it)
                    }
            }
            // The save rebuilds and reassigns breachesByWebsite while the lock on the previous
            // instance is held.
            saveWebsiteBreaches(breachesToSave)
        }
    }

    fun saveRemoteWebsiteBreaches(remoteWebsiteBreaches: List<DomainBreaches>?) {
        // A null list (no connection) is merged as empty and leaves the fetch time, so the next
        // check fetches again.
        mergeWebsiteBreaches(remoteWebsiteBreaches?.map { WebsiteBreachModel(it) } ?: emptyList())
        if (remoteWebsiteBreaches != null) sharedPrefs.setBrariliaWebsiteBreachesFetchedAt()
    }

    fun saveLocalWebsiteBreaches(remoteWebsiteBreaches: List<HibpBreach>?) {
        // Works like saveRemoteWebsiteBreaches, but converts HibpBreach items and stamps the Hibp
        // website fetch time.
        mergeWebsiteBreaches(remoteWebsiteBreaches?.map { WebsiteBreachModel(it) }
            ?: emptyList())
        if (remoteWebsiteBreaches != null) sharedPrefs.setHibpWebsiteBreachesFetchedAt()
    }

    /**
     * On logout this only unregisters from the EventBus; the cached map is left as it is.
     */
    fun onEvent(event: LogoutEvent) {
        EventBus.getDefault().unregister(this)
    }
}
