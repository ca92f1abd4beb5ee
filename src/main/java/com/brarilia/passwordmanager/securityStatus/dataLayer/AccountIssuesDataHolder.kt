/*
 * Finds security issues across the vault's accounts, such as reused or weak passwords, AUC alerts,
 * and website, password and username breaches, and publishes them as LiveData sets along with an
 * overall score. startCalculation launches a background pass that runs calculateBreaches, which
 * goes through the duplicate-password, AUC and breach steps in that order and then calls
 * refreshStatus. Two maps carry results from one step to the next. accountsById holds the status
 * objects that later steps reuse and extend, and ignoredById holds accounts whose issues are all
 * ignored. Each step locks accountsById, and some also lock ignoredById. EventBus events start a
 * new pass, restart one from a cleared state, or cancel the pass and unregister on logout.
 */
package com.brarilia.passwordmanager.securityStatus.dataLayer

import app.account.VaultAccount
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.brarilia.passwordmanager.NetworkUtils
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.data.dataRepos.BaseDataHolder
import com.brarilia.passwordmanager.database.room.entities.BreachSource
import com.brarilia.passwordmanager.securityStatus.tracking.SecurityStatusTracking
import com.brarilia.passwordmanager.securityStatus.util.SSStatusTypeEnum
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.DateHelper
import app.di.AppComponentHolder
import app.breach.model.WebsiteBreachModel
import events.AccountsUpdatedEvent
import app.logout.LogoutEvent
import events.RestartCalculationEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.breach.PasswordBreach
import com.brarilia.passwordmanager.securityStatus.util.SecurityScore
import app.securitystatus.AccountSecurityStatus
import app.securitystatus.BreachRecord
import app.breach2.UsernameBreach
import java.util.ArrayList
import java.util.Comparator
import java.util.Date
import java.util.HashSet
import kotlin.math.ceil

/**
 * Registers itself on the EventBus and starts a pass when it is constructed, so the session
 * component must already be available at that point.
 */
class AccountIssuesDataHolder : BaseDataHolder<AccountSecurityStatus>() {

    /**
     * Running progress total, posted with CALCULATING_SS. The duplicate, AUC and pending-breach
     * steps each add 10, and the breach repositories add whatever their callbacks report. It is
     * reset to 0 when a pass starts and in clearData.
     */
    var progress = 0
    /**
     * The current pass. startCalculation launches a new one only when this is null or no longer
     * active.
     */
    var calculationJob: Job? = null
    override val tag = AccountIssuesDataHolder::class.java.simpleName

    /**
     * Receives accountsById itself each time a step or refreshStatus publishes it.
     */
    private val accountsData = MutableLiveData<Map<String, AccountSecurityStatus>>()
    private val reusedAccountsData = MutableLiveData<Set<AccountSecurityStatus>>()
    private val weakAccountsData = MutableLiveData<Set<AccountSecurityStatus>>()
    private val breachedAccountsData = MutableLiveData<Set<AccountSecurityStatus>>()
    private val aucAccountsData = MutableLiveData<Set<AccountSecurityStatus>>()
    /**
     * Filled only by postIgnoredAccounts, from ignoredById.
     */
    private val ignoredAccountsData = MutableLiveData<Set<AccountSecurityStatus>>()
    /**
     * Breached usernames that match no vault account, built by buildBreachedAccounts.
     * dismissBreach searches this set.
     */
    private val pendingAccountsData = MutableLiveData<Set<AccountSecurityStatus>>()

    private val statusData = MutableLiveData<SecurityScore>()

    /**
     * A var because clearData replaces it with a new map instead of clearing it.
     */
    private var accountsById = mutableMapOf<String, AccountSecurityStatus>()
    // Accounts whose issues are all ignored, by account id
    private val ignoredById = mutableMapOf<String, AccountSecurityStatus>()

    init {
        de.greenrobot.event.EventBus.getDefault().register(this)
        startCalculation()
    }

    val accounts: LiveData<Map<String, AccountSecurityStatus>>
        get() = accountsData

    val weakAccounts: LiveData<Set<AccountSecurityStatus>>
        get() = weakAccountsData

    /**
     * Orders statuses by ascending score, so the lowest-scoring account comes first.
     */
    object AccountScoreComparator : Comparator<AccountSecurityStatus> {
        override fun compare(a1: AccountSecurityStatus, a2: AccountSecurityStatus): Int = a1.score.compareTo(a2.score)
    }

    /**
     * Starts from the accounts flagged in the repository, each wrapped in a new status. If there
     * are fewer than three, it flags the lowest-scoring accounts in accountsById and saves them to
     * the repository until there are three. Reading this property can therefore write to storage.
     * The contains checks rely on AccountSecurityStatus equality. For example, with one flagged
     * account and scores 40, 70 and 90 in accountsById, the accounts scoring 40 and 70 get
     * flagged.
     */
    val priorityAccounts: List<AccountSecurityStatus> get() {
        synchronized(accountsById) {
            val lessThree = arrayListOf<AccountSecurityStatus>()
            val accounts = AppComponentHolder.getSessionComponent().accountsDataRepo.getAllData()
            accounts?.forEach { a ->
                if (a.isFlagged) {
                    lessThree.add(AccountSecurityStatus(a))
                }
            }
            // Fewer than three flagged accounts, so the list is topped up from the scored map.
            if (lessThree.size < 3) {
                val sorted = accountsById.values.toList().sortedWith(AccountScoreComparator)
                for (i in sorted.indices) {
                    if (!lessThree.contains(sorted[i])) {
                        val acc = sorted[i].account
                        acc.setFlagWithTimestamp(true)
                        AppComponentHolder.getSessionComponent().accountsDataRepo.saveRecord(acc, true)
                        lessThree.add(sorted[i])
                    }
                    if (lessThree.size >= 3) {
                        break
                    }
                }
                // Only statuses that also appear in accountsById are returned, so the result can
                // hold fewer than three entries.
                return lessThree.filter { accountsById.values.contains(it) }
            }
            // Three or more are flagged already. This branch returns every matching entry of
            // accountsById in map order, which can be more than three.
            val threeWithHighestPriority = mutableListOf<AccountSecurityStatus>()

            for (acc in accountsById.values) {
                if (lessThree.contains(acc)) {
                    threeWithHighestPriority.add(acc)
                }
            }

            return threeWithHighestPriority
        }
    }

    val pendingAccounts: LiveData<Set<AccountSecurityStatus>>
        get() = pendingAccountsData

    val breachedAccounts: LiveData<Set<AccountSecurityStatus>>
        get() = breachedAccountsData

    val ignoredAccounts: LiveData<Set<AccountSecurityStatus>>
        get() = ignoredAccountsData

    val aucAccounts: LiveData<Set<AccountSecurityStatus>>
        get() = aucAccountsData

    val reusedAccounts: LiveData<Set<AccountSecurityStatus>>
        get() = reusedAccountsData

    val status: LiveData<SecurityScore>
        get() = statusData

    /**
     * Each call posts the new total. postValue hands the value to the main thread, and if several
     * posts arrive before it is dispatched, only the latest one is delivered.
     */
    fun addProgressCount(increment: Int) {
        progress += increment
        statusData.postValue(SecurityScore(SSStatusTypeEnum.CALCULATING_SS, progress))
    }

    /**
     * Does nothing while a pass is active. An empty or null account list posts EMPTY_ACCOUNT_LIST
     * and launches no job.
     */
    fun startCalculation() {
        if (calculationJob == null || !calculationJob!!.isActive) {

            var status = SecurityScore(SSStatusTypeEnum.EMPTY_ACCOUNT_LIST)
            val list = AppComponentHolder.getSessionComponent().accountsDataRepo.getAllData()
            if (!list.isNullOrEmpty()) {
                progress = 0
                synchronized(accountsById) {
                    accountsById.clear()
                }
                synchronized(ignoredById) {
                    ignoredById.clear()
                }

                // Here the previous job is either finished or cancelled. A cancelled job is no
                // longer active but can still be running, which is why the new job joins it first.
                val previous = calculationJob
                calculationJob = GlobalScope.launch {
                    // Waits for a cancelled pass to stop, then drops what it wrote.
                    previous?.join()
                    synchronized(accountsById) {
                        accountsById.clear()
                    }
                    synchronized(ignoredById) {
                        ignoredById.clear()
                    }
                    calculateBreaches(list)
                }
                // Posted after the launch, so observers move from their earlier state to
                // CALCULATING_SS with progress 0.
                status = SecurityScore(SSStatusTypeEnum.CALCULATING_SS, 0)
            }

            statusData.postValue(status)
        }
    }

    /**
     * The cancel has to come first. A cancelled job reports isActive false, which lets
     * startCalculation launch a new pass.
     */
    fun restartCalculation() {
        calculationJob?.cancel()
        clearData()
        clearRepoCaches()
        startCalculation()
    }


    /**
     * Posts null to every LiveData, so observers must handle null. ignoredById is left alone here;
     * startCalculation clears it.
     */
    override fun clearData() {
        synchronized(accountsById) {
            accountsData.postValue(null)
            reusedAccountsData.postValue(null)
            weakAccountsData.postValue(null)
            breachedAccountsData.postValue(null)
            aucAccountsData.postValue(null)
            ignoredAccountsData.postValue(null)
            pendingAccountsData.postValue(null)
            statusData.postValue(null)
            accountsById = mutableMapOf()
            progress = 0
        }
    }

    /**
     * Only the password repository can be null here, so only that call is null-safe.
     */
    private fun clearRepoCaches() {
        AppComponentHolder.getLoginComponent().getUsernameBreaches().resetTimestamp()
        AppComponentHolder.getLoginComponent().getPasswordBreaches()?.resetTimestamp()
        AppComponentHolder.getLoginComponent().getWebsiteBreaches().resetTimestamp()
    }

    /**
     * The order matters. The duplicate step creates the first entries in accountsById, the AUC and
     * breach steps reuse and extend them, and refreshStatus reads the final maps. The Int returned
     * is the result of the closing Log.d call.
     */
    suspend fun calculateBreaches(accounts: Collection<VaultAccount>):Int = withContext(Dispatchers.IO) {
        val time = Date()

        updateDuplicatePasswords(this, accounts)
        updateAucBreaches(this, accounts)
        updateBreachedSuspend(this, accounts)


        refreshStatus(accounts)
        val total = Date().time - time.time
        Log.d("Timer", "Total: $total")
    }

    /**
     * Looks up AUC password-breach records by domain. When there are no records, setAuc receives
     * null. A status is stored only when its AUC alert is true and it is not fully ignored.
     * Statuses taken from accountsById are changed in place either way.
     */
    private fun updateAucBreaches(coroutineScope: CoroutineScope, accounts: Collection<VaultAccount>) {
        val set = mutableSetOf<AccountSecurityStatus>()

        val aucBreaches = AppComponentHolder.getSessionComponent().passwordBreachesDataRepo.getRecordValues()
                ?.filter { it.data.type.value == BreachSource.AUC.source }
                ?.associateBy { it.getDomain() }

        synchronized(accountsById) {
        for (vaultAccount in accounts) {
            var account = accountsById[vaultAccount.accountId]
            if (account == null) {
                account = AccountSecurityStatus(vaultAccount)
            }
            account.setAuc(aucBreaches?.containsKey(account.domain))

            if (account.aucAlert == true) {
                if (account.isFullyIgnored) {
                    ignoredById[vaultAccount.accountId] = account
                } else {
                    ignoredById.remove(vaultAccount.accountId)
                    set.add(account)
                    accountsById[vaultAccount.accountId] = account
                }
            }
        }
        }
        // When the pass has been cancelled, neither the set nor the progress is posted.
        if (coroutineScope.isActive) {
            aucAccountsData.postValue(set)
            addProgressCount(10)
        }
    }

    /**
     * Accounts whose password appears more than once count as reused. Empty passwords are grouped
     * but never checked. Once the scope is cancelled, every remaining account is skipped.
     */
    private fun updateDuplicatePasswords(coroutineScope: CoroutineScope, accounts: Collection<VaultAccount>) {
        // Groups the accounts by password to find the reused ones
        val reused = mutableMapOf<String, MutableSet<VaultAccount>>()
        val reusedSet = mutableSetOf<String>()
        val reusedList = mutableSetOf<AccountSecurityStatus>()
        val weakList = mutableSetOf<AccountSecurityStatus>()
        for (account in accounts) {
            // getOrElse does not insert anything, so the set is written back on the next line.
            val set = reused.getOrElse(account.password) {
                mutableSetOf()
            }
            set.add(account)

            reused[account.password] = set
        }
        // For example, if A and B share the password abc and C uses xyz, only abc is kept as a
        // reused password.
        val filtered: Map<String, MutableSet<VaultAccount>> = reused.filterValues { it.size > 1 }
        reusedSet.addAll(filtered.keys)
        for (vaultAccount in accounts) {
            if(vaultAccount.password.isEmpty() || !coroutineScope.isActive){
                continue
            }
            synchronized(accountsById) {
            synchronized(ignoredById) {
                // Reuses the status left by an earlier step or creates a new one. A new status is
                // stored only through one of the branches below.
                val account = accountsById.getOrElse(vaultAccount.accountId) { AccountSecurityStatus(vaultAccount) }
                account.checkReusedPassword(reusedSet)
                if (account.reused == true) {
                    if (account.isFullyIgnored) {
                        ignoredById[vaultAccount.accountId] = account
                    } else {
                        ignoredById.remove(vaultAccount.accountId)
                        reusedList.add(account)
                        accountsById[vaultAccount.accountId] = account
                    }
                }
                if (account.isPasswordWeak) {
                    if (account.isFullyIgnored) {
                        ignoredById[vaultAccount.accountId] = account
                    } else {
                        ignoredById.remove(vaultAccount.accountId)
                        weakList.add(account)
                        accountsById[vaultAccount.accountId] = account
                    }
                }
                // A status with a score deduction is kept even when it is fully ignored, so
                // refreshStatus can read its score.
                if (account.hasScoreDeduction) {
                    accountsById[vaultAccount.accountId] = account
                }
            }
            }
        }

        if (coroutineScope.isActive) {
            reusedAccountsData.postValue(reusedList)
            weakAccountsData.postValue(weakList)
            accountsData.postValue(accountsById)
            addProgressCount(10)
        }
    }

    /**
     * Returns without posting breach or pending sets when the password repository is null. The
     * three repository results are awaited one after another, and each repository reports progress
     * through its callback.
     */
    private suspend fun updateBreachedSuspend(coroutineScope: CoroutineScope, accounts: Collection<VaultAccount>) {
        val loginComponent = AppComponentHolder.getLoginComponent()

        val usernameBreachesRepo = loginComponent.getUsernameBreaches()
        val passwordBreachesRepo = loginComponent.getPasswordBreaches() ?: return
        val websitesBreachesRepo = loginComponent.getWebsiteBreaches()

        val usernamesMapDef = usernameBreachesRepo.getUsernameBreachesMapAsync(coroutineScope) {
            addProgressCount(it)
        }
        val usernamesMap = usernamesMapDef.await()

        val passwordsMapDef = passwordBreachesRepo.getPasswordBreachesMapAsync(coroutineScope) {
            addProgressCount(it)
        }
        val passwordBreachSet = passwordsMapDef.await()

        val websiteBreachesMapDef = websitesBreachesRepo.getWebsitesBreachesMapAsync(coroutineScope) {
            addProgressCount(it)
        }
        val websiteBreachesMap = websiteBreachesMapDef.await()

        val accountsToIterate = mutableSetOf<AccountSecurityStatus>()
        val breachedAccounts = mutableSetOf<AccountSecurityStatus>()
        // Runs the website, password and username checks on each status, then files it as breached
        // or ignored just as the other steps do.
        synchronized(accountsById) {
        for (account in accounts) {
            var accountSecurityStatus = accountsById[account.accountId]
            if (accountSecurityStatus == null) {
                accountSecurityStatus = AccountSecurityStatus(account)
            }
            accountSecurityStatus.checkWebsiteBreach(websiteBreachesMap)
            accountSecurityStatus.checkBreachedPassword(passwordBreachSet)
            accountSecurityStatus.checkUsernameBreach(usernamesMap)

            // Any website, password or account breach makes the account a candidate for the
            // password-reuse pass, even when it is fully ignored.
            if (accountSecurityStatus.websiteBreach != null || accountSecurityStatus.hasPasswordBreach() || accountSecurityStatus.accountBreach != null) {
                accountsToIterate.add(accountSecurityStatus)

                if (accountSecurityStatus.isFullyIgnored) {
                    ignoredById[account.accountId] = accountSecurityStatus
                } else {
                    ignoredById.remove(account.accountId)
                    breachedAccounts.add(accountSecurityStatus)
                    accountsById[account.accountId] = accountSecurityStatus
                }
            }
        }
        }

        // Stops before building pending accounts or writing any password breaches when the pass
        // has been cancelled.
        if (!coroutineScope.isActive) {
            return
        }

        val pendingAccounts = buildBreachedAccounts(accounts, usernamesMap)

        applyBreaches(accounts, accountsToIterate) { status ->
            recordBreached(status, breachedAccounts)
        }

        if (coroutineScope.isActive) {
            breachedAccountsData.postValue(breachedAccounts)
            pendingAccountsData.postValue(pendingAccounts)
        }
    }

    /**
     * Called from inside applyBreaches' lock on accountsById, so this write happens while that
     * lock is held.
     */
    private fun recordBreached(status: AccountSecurityStatus, breachedAccounts: MutableSet<AccountSecurityStatus>) {
        breachedAccounts.add(status)
        // The entry is keyed by accountKey, while the other passes key by accountId.
        accountsById[status.accountKey] = status
    }

    // Stores the latest breach of each page host as a password breach, then flags every account
    // whose password is breached on another domain
    private fun applyBreaches(accounts: Collection<VaultAccount>, source: MutableSet<AccountSecurityStatus>, onBreach: (AccountSecurityStatus) -> Unit) {
        // When several records share a password, associateBy keeps the last one.
        var passwordBreaches = AppComponentHolder.getSessionComponent().passwordBreachesDataRepo.getRecordValues()?.associateBy { it.password }
                ?: mutableMapOf()
        // Only statuses with an account or website breach are used. A password breach alone does
        // not produce a new record here.
        val unknownBreaches = source.filter {
            it.accountBreach != null || it.websiteBreach != null
        }
        // For each password, keeps the status whose breach date is latest. compareValues treats a
        // missing date as the smallest.
        val breachesMap = AccountIssuesGrouping(unknownBreaches).reduce { _, acc, element ->
            maxOf(element, acc, BreachDateComparator)
        }.mapNotNull {
            it.value.getLatestBreach()?.let { vb ->
                val dueDate = DateHelper.formatDate(vb.getTimestamp(), DateHelper.getDatePattern()) ?: ""
                val sourceName = vb.getSource().source
                it.value.password to PasswordBreach(it.value.password, it.value.domain,
                        sourceName,
                        vb.getBreachId(), dueDate)
            }
        }.toMap()
        // A separate map, so the loop below compares against the breaches as they were before it
        // started.
        val lookup = mutableMapOf<String, PasswordBreach>().also { lookup ->
            lookup.putAll(passwordBreaches)
        }
        // For a password that is already known, the record is updated and saved only when the
        // domain differs and the new date is later. Missing dates count as 0. For example, an
        // existing record on a.com dated 1000 is updated from a b.com breach dated 2000. A
        // password that is not yet known is added and saved.
        breachesMap.values.forEach { passwordBreach ->
            if (passwordBreach.password.isNotEmpty()) {
                val existing = passwordBreaches[passwordBreach.password]
                if (existing != null) {
                    if (existing.getDomain() != passwordBreach.getDomain()) {
                        val currDate = passwordBreach.breachDate?.time ?: 0L
                        val oldDate = existing.breachDate?.time ?: 0L
                        if (currDate > oldDate) {
                            existing.updateFrom(passwordBreach)
                            lookup[existing.password] = existing
                            AppComponentHolder.getSessionComponent().passwordBreachesDataRepo.saveRecord(existing, false)
                        }
                    }
                } else {
                    lookup[passwordBreach.password] = passwordBreach
                    AppComponentHolder.getSessionComponent().passwordBreachesDataRepo.saveRecord(passwordBreach, false)
                }
            }
        }
        passwordBreaches = lookup
        val passwords = passwordBreaches.values



        // For each account, searches every known breach, so the cost grows with accounts times
        // breaches. A breach with no date is recorded with the current time.
        synchronized(accountsById) {
        accounts.forEach { account ->
            val breach = passwords.find {
                //first breach with the same password on another domain
                it.password == account.password && it.getDomain() != account.domain
            }

            if (breach == null) {
                return@forEach
            } else {
                val status = accountsById.getOrElse(account.accountId) {
                    AccountSecurityStatus(account)
                }

                val date = breach.breachDate ?: Date()

                status.setDependentBreach(BreachRecord(breach.data.breachId.value, false, BreachSource.fromSource(breach.data.type.value), date, breach.getDomain()))
                if (status.isFullyIgnored) {
                    ignoredById[account.accountId] = status
                } else {
                    ignoredById.remove(account.accountId)
                    onBreach(status)
                }
            }
        }
        }
    }

    /**
     * Lets Grouping.reduce group breach statuses by their password without building a map first.
     */
    class AccountIssuesGrouping(private val data: Collection<AccountSecurityStatus>) : Grouping<AccountSecurityStatus, String> {
        override fun keyOf(element: AccountSecurityStatus): String = element.password

        override fun sourceIterator(): Iterator<AccountSecurityStatus> {
            return data.iterator()
        }
    }

    /**
     * Compares the timestamps of each status's latest breach, in milliseconds.
     */
    object BreachDateComparator : Comparator<AccountSecurityStatus> {
        override fun compare(o1: AccountSecurityStatus, o2: AccountSecurityStatus): Int {
            return compareValues(o1.getLatestBreach()?.getTimestamp()?.time, o2.getLatestBreach()?.getTimestamp()?.time)
        }
    }

    private fun buildBreachedAccounts(accounts: Collection<VaultAccount>?, breaches: Map<String, List<UsernameBreach>>): MutableSet<AccountSecurityStatus> {
        //collects breached usernames whose domain and username match no account in the vault

        val toIterate = HashSet<AccountSecurityStatus>()
        val deletedUnknownBreaches = AppComponentHolder.getSessionComponent().unknownBreachDataRepo.getBreaches()
        val accountsMap = accounts?.associateBy { it.domain + it.email }
        breaches.forEach {
            val list = breaches[it.key]
            var accounts = list?.filter { breach ->
                !breach.domain.isNullOrEmpty()
                        && AppUtils.isValidEmail(breach.username)
                        && accountsMap?.get(breach.domain + breach.username) == null
                        && !deletedUnknownBreaches.containsKey(breach.domain + "_" + breach.username)
            }?.map { usernameBreach -> createAccountFromBreach(usernameBreach) } ?: ArrayList()
            toIterate.addAll(accounts)
        }
        // Progress is added even when the map holds no breaches.
        addProgressCount(10)
        return toIterate
    }

    /**
     * Builds a status from a breach alone. The account has only a domain and an email. The breach
     * record is attached only when the breach has a date; otherwise the status carries no breach.
     */
    private fun createAccountFromBreach(accBr: UsernameBreach): AccountSecurityStatus {
        val vaultAccount = VaultAccount(
                domain = accBr.domain, email = accBr.username)

        val accSc = AccountSecurityStatus(vaultAccount)
        val date = accBr.date
        if (date != null) {
            accSc.setOtherBreach(BreachRecord(accBr.username, isAlert = true, source = BreachSource.HIBP_BREACHED_USERNAME, timestamp = date, domain = accBr.domain ?: ""))
        }
        return accSc
    }

    /**
     * Saves a domain_username key that buildBreachedAccounts skips on later passes. The current
     * pending set is not changed.
     */
    fun dismissBreach(id: String) {
        val pendingAccount = pendingAccountsData.value?.find { it.accountKey == id }
        if (pendingAccount != null) {
            val deletedBreach = app.breach.BreachRecord(pendingAccount.domain + "_" + pendingAccount.username)
            AppComponentHolder.getSessionComponent().unknownBreachDataRepo.saveRecord(deletedBreach, false)
        }
    }

    /**
     * Does not cancel a running pass. If one is still active, startCalculation does nothing.
     */
    fun onEvent(event: AccountsUpdatedEvent) {
        clearRepoCaches()
        startCalculation()
    }

    /**
     * EventBus calls onEventMainThread handlers on the main thread.
     */
    fun onEventMainThread(event: RestartCalculationEvent) {
        restartCalculation()
    }

    /**
     * After unregistering, no further events reach this holder.
     */
    fun onEvent(event: LogoutEvent) {
        calculationJob?.cancel()
        de.greenrobot.event.EventBus.getDefault().unregister(this)
    }

    /**
     * Averages the scores of accounts that are not ignored. An account without an entry counts as
     * 100. For example, with three accounts, one ignored, one scoring 40 and one without an entry,
     * cnt is 2, score is 140, and the result is 70.
     */
    fun refreshStatus(collection: Collection<VaultAccount>?) {
        postIgnoredAccounts()
        var cnt = 0
        var score = 0
        collection?.forEach {
            if (!ignoredById.containsKey(it.accountId)) {
                cnt++
                score += accountsById[it.accountId]?.score ?: 100
            }
        }

        // Shows the ignored state only when no account has an entry or none is counted, at least one account is
        // ignored, and every account is ignored. The elvis binds first, so a null collection
        // compares the ignored count against 0.
        val ssTemp: SecurityScore = if ((accountsById.isEmpty() || cnt == 0) && ignoredById.isNotEmpty() && ignoredById.size == collection?.size ?: 0) {
            val ss = SecurityScore(SSStatusTypeEnum.IGNORED_SS)
            ss
        } else if (collection.isNullOrEmpty()) {
            val ss = SecurityScore(SSStatusTypeEnum.EMPTY_ACCOUNT_LIST)
            ss
        } else {
            // The result is rounded up, so scores of 40 and 75 give 57.5, which becomes 58. If cnt
            // is 0 and neither branch above is taken, 0.0/0 is NaN, and toInt turns that into 0.
            val myScore = ceil(score.toDouble() / cnt)
            val ss = SecurityScore(SSStatusTypeEnum.FINISHED_SS, myScore.toInt())
            ss
        }

        statusData.postValue(ssTemp)
        accountsData.postValue(accountsById)

        // These counts come from the values LiveData last delivered, so posts from this pass may
        // not be reflected in them yet.
        val cntA = collection?.size ?: 0
        val cntI = accountsById.size
        val cntB = breachedAccountsData.value?.size ?: 0
        val cntAUC = aucAccountsData.value?.size ?: 0
        val cntW = weakAccountsData.value?.size ?: 0
        val cntR = reusedAccountsData.value?.size ?: 0
        val wifi = NetworkUtils.isWifiConnected(PManagerApplication.instance)

        SecurityStatusTracking.trackSecurityStatusDisplay(ssTemp.score, cntA, cntI, cntB, cntAUC, cntW, cntR, wifi)
    }

    /**
     * toSet takes a copy of the values, so later changes to ignoredById do not alter the posted
     * set.
     */
    fun postIgnoredAccounts() {
        ignoredAccountsData.postValue(ignoredById.values.toSet())
    }
}
