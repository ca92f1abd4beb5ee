package app.authenticator.viewmodel

import androidx.lifecycle.ViewModel
import app.authenticator.model.Authenticator2
import app.di.AppComponentHolder
import app.listener.ListenerCallback
import accountdomain.accountDomain
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo
import com.brarilia.passwordmanager.data.dataRepos.AuthenticatorsDataRepo

open class AuthenticatorViewModel : ViewModel() {
    var defaultService: String = ""
    var domain: String? = null

    var view: ListenerCallback? = null

    private val authenticatorsRepo: AuthenticatorsDataRepo =
        AppComponentHolder.getSessionComponent().authenticatorsDataRepo
    private val accountsRepo: AccountsDataRepo = AppComponentHolder.getSessionComponent().accountsDataRepo

    /**
     * Returns 0 if another authenticator has the same username, service and key,
     * 1 if one has the same username and service but a different key, else -1.
     */
    fun checkDuplicate(newAuthenticator: Authenticator2): Int {
        // Stays -1 unless another record matches both username and service. Both comparisons
        // ignore case.
        var result = -1
        authenticatorsRepo.recordsLiveData.value?.let { authenticators ->
            authenticators.values.forEach {
                // Skips the record itself, so saving an existing authenticator again never counts
                // as a duplicate.
                if (it.recordId != newAuthenticator.recordId &&
                    it.username.equals(newAuthenticator.username, true) &&
                    it.service.equals(newAuthenticator.service, true)
                ) {
                    if (it.key.equals(
                            newAuthenticator.key,
                            true
                        )
                    ) {
                        // An exact match returns 0 at once, even if a match with a different key
                        // was seen earlier.
                        return 0
                    }
                    result = 1
                }
            }
        }
        return result
    }

    open fun saveAuthenticator(authenticator: Authenticator2) {
        authenticatorsRepo.save(authenticator)
    }

    /**
     * Saves first, then links. Subclasses override saveAuthenticator to add tracking or edit
     * handling.
     */
    fun addAuthenticator(authenticator: Authenticator2) {
        saveAuthenticator(authenticator)
        linkAccountPassword(authenticator)
    }

    /**
     * A null authenticator does nothing. Otherwise -1, 0 and 1 map to onNoDuplicate,
     * onDuplicateFound and onDifferentKeyFound.
     */
    fun handleDuplicate(authenticator: Authenticator2?) {
        authenticator?.let {
            when (checkDuplicate(it)) {
                -1 -> view?.onNoDuplicate(it)
                0 -> view?.onDuplicateFound()
                1 -> view?.onDifferentKeyFound(it)
                else -> {}
            }
        }
    }

    /**
     * If a single password record matches the authenticator's service and username,
     * associate the authenticator to it.
     * Skip if the record already has an associated authenticator, or if a domain is set.
     */
    private fun linkAccountPassword(authenticator: Authenticator2) {
        val list = accountsRepo.getAllData()?.filter {
            // The service compares without case, but the username must equal the email exactly.
            it.accountDomain.equals(authenticator.service, true)
                && it.email == authenticator.username
        }
        // Links only when exactly one account matches. Zero or several matches leave every account
        // untouched.
        if (list?.size == 1) {
            list[0].let {
                if (it.authenticatorId.isEmpty() && domain == null) {
                    it.authenticatorId = authenticator.recordId
                    accountsRepo.save(it)
                }
            }
        }
    }
}
