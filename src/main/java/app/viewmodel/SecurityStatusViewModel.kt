/*
 * Gives the UI the account security issue sets, the score and a pro-benefit flag, and can ask the
 * server to refresh. Call reportSecurityStatus before reading any lateinit LiveData field. It
 * assigns every one of them from the login component's account-issues holder, then passes counts
 * taken from their current values to SecurityStatusTracking. refreshFromServer restarts the
 * holder's calculation and requests a settings update. SyncCallback stores the result in the
 * breach-checks preference, which premiumState reads once when the view model is built.
 */
package app.viewmodel

import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import app.di.AppComponentHolder
import app.securitystatus.AccountSecurityStatus
import com.brarilia.passwordmanager.securityStatus.util.SecurityScore
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.licensing.LicensingRepo
import com.brarilia.passwordmanager.securityStatus.tracking.SecurityStatusTracking

/**
 * The repositories come from the session component once, when the view model is built, while the
 * issue holder is fetched from the login component on each call.
 */
class SecurityStatusViewModel : ViewModel() {
    private val accountsRepo: AccountsDataRepo = AppComponentHolder.sessionComponent.accountsDataRepo
    private val licensingRepo: LicensingRepo = AppComponentHolder.sessionComponent.licensingRepo

    lateinit var breachedLiveData: LiveData<Set<AccountSecurityStatus>>
    lateinit var reusedPassLiveData: LiveData<Set<AccountSecurityStatus>>
    lateinit var weakPassLiveData: LiveData<Set<AccountSecurityStatus>>
    lateinit var unsafeWebsiteLiveData: LiveData<Set<AccountSecurityStatus>>
    lateinit var ignoredLiveData: LiveData<Set<AccountSecurityStatus>>
    lateinit var breachedUnknownLiveData: LiveData<Set<AccountSecurityStatus>>
    lateinit var totalMap: LiveData<Map<String, AccountSecurityStatus>>


    lateinit var securityStatusScore: LiveData<SecurityScore>
    lateinit var hasProBenefits: LiveData<Boolean>

    /**
     * postValue delivers on the main thread later, so value can still be null right after
     * construction; reportSecurityStatus treats null as false.
     */
    val premiumState = MutableLiveData<Boolean>()

    init {
        premiumState.postValue(AppPreferences.isBreachChecksEnabled(PManagerApplication.instance))
    }

    fun refreshFromServer() {
        AppComponentHolder.loginComponent.getAccountIssues().restartCalculation()
        val application = PManagerApplication.instance
        PMRequestHandler.updateSettings(application, true, SyncCallback(application))
    }

    fun reportSecurityStatus() {
        val accountIssuesDataHolder = AppComponentHolder.loginComponent.getAccountIssues()
        reusedPassLiveData = accountIssuesDataHolder.reusedAccounts
        weakPassLiveData = accountIssuesDataHolder.weakAccounts
        breachedLiveData = accountIssuesDataHolder.breachedAccounts
        unsafeWebsiteLiveData = accountIssuesDataHolder.aucAccounts
        ignoredLiveData = accountIssuesDataHolder.ignoredAccounts
        breachedUnknownLiveData = accountIssuesDataHolder.pendingAccounts
        totalMap = accountIssuesDataHolder.accounts
        securityStatusScore = accountIssuesDataHolder.status

        // Each call replaces the previous mapping, and the licensing helper only runs while
        // hasProBenefits has an active observer.
        hasProBenefits = Transformations.map(licensingRepo.licensesLiveData) { licenses ->
            LicensingHelper.hasProBenefits(licenses)
        }

        // These are snapshots of whatever the LiveData hold right now, and any unset one counts as
        // 0. For example, a null score with 12 stored accounts reports score 0 and totalAccounts
        // 12.
        val scoreValue = securityStatusScore.value?.score ?: 0
        val totalAccounts = accountsRepo.getAllData()?.size ?: 0
        val scoredAccounts = totalMap.value?.size ?: 0
        val breachedAccs = breachedLiveData.value?.size ?: 0
        val unsafeWebsites = unsafeWebsiteLiveData.value?.size ?: 0
        val weakPasswords = weakPassLiveData.value?.size ?: 0
        val reusedPasswords = reusedPassLiveData.value?.size ?: 0

        SecurityStatusTracking.trackSecurityStatusInitialize(
            scoreValue, totalAccounts, scoredAccounts, breachedAccs, unsafeWebsites,
            weakPasswords, reusedPasswords, premiumState.value == true
        )
    }

    // Stores whether the settings update succeeded; shows a toast on failure.
    class SyncCallback constructor(private val application: PManagerApplication) : AuthCallback {
        /**
         * A success only persists the preference and does not touch premiumState.
         */
        override fun onSuccess(response: PMAuthResponse, isSyncCall: Boolean) {
            AppPreferences.setBreachChecksEnabled(application, true)
        }

        /**
         * Any error, whatever its code, turns breach checks off and shows the generic network
         * error message.
         */
        override fun onError(errorCode: Int, errorString: String) {
            AppPreferences.setBreachChecksEnabled(application, false)
            Toast.makeText(application, application.getString(R.string.error_network), Toast.LENGTH_SHORT).show()
        }
    }
}
