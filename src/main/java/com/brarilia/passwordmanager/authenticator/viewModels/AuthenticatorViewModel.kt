/*
 * Checks a new or edited authenticator against the stored ones, then saves it and may link it to
 * an account. onDoneClicked compares it with every stored authenticator and reports the result
 * through navigator. finishCreateAuthenticator saves it through the overridable save and then
 * looks for one matching account to link. Both methods read the shared AccountDataStore LiveData
 * values and skip their checks when a value is null.
 */
package com.brarilia.passwordmanager.authenticator.viewModels

import androidx.lifecycle.ViewModel
import com.brarilia.passwordmanager.authenticator.accToAuth.AccToAuthHelper
import com.brarilia.passwordmanager.authenticator.models.AccToAuth
import com.brarilia.passwordmanager.authenticator.models.Authenticator
import com.brarilia.passwordmanager.authenticator.navigators.AuthenticatorNavigator
import com.brarilia.passwordmanager.data.AccountDataStore
import com.brarilia.passwordmanager.encryption.KeyManager

open class AuthenticatorViewModel : ViewModel() {

    var navigator: AuthenticatorNavigator? = null

    /**
     * The key is read once, when the view model is created, and is passed to every
     * AccountDataStore save made here and in the edit subclass.
     */
    var key: String = KeyManager.getKey() ?: ""

    var requestingDomain: String? = null

    open fun save(authenticator: Authenticator) {
        AccountDataStore.save(key, authenticator)
    }

    fun onDoneClicked(authenticator: Authenticator?) {
        if (authenticator == null) {
            return
        }

        // check for duplicates
        var similarFound = false
        var duplicateFound = false
        // Only entries with a different id and the same email are compared, so an edited
        // authenticator never matches itself. The same domain and issuer counts as a duplicate and
        // ends the loop. The same domain with another issuer only marks the entry as similar: for
        // example, an existing (a@x, domain d, issuer A) against a new (a@x, d, issuer B) gives a
        // similar warning.
        AccountDataStore.authenticators().value?.let { authenticators ->
            loop@ for (obj in authenticators.values) {
                if (obj.id != authenticator.id && obj.email == authenticator.email) {
                    when {
                        obj.domain == authenticator.domain -> {
                            if (obj.issuer == authenticator.issuer) {
                                duplicateFound = true
                                break@loop
                            }

                            similarFound = true
                        }
                    }
                }
            }
        }

        when {
            // A duplicate outranks a similar match found earlier in the loop, because it is
            // checked first.
            duplicateFound -> navigator?.showDuplicateError()
            similarFound -> navigator?.showSimilarWarning(authenticator)
            else -> navigator?.onUniqueAuthenticator(authenticator)
        }
    }

    fun finishCreateAuthenticator(authenticator: Authenticator) {
        // save authenticator
        save(authenticator)

        // An account is linked only when exactly one account has the same email and the same
        // domain, as AccToAuthHelper derives it. With zero or several candidates, the
        // authenticator stays unlinked.
        AccountDataStore.accounts().value?.let { accounts ->
            // find possible account for auto linking
            val accountsList = accounts.filter { it ->
                AccToAuthHelper.domainOf(it.value) == authenticator.domain // accDomain == authDomain
                        && it.value.email == authenticator.email // accEmail == authEmail
            }.mapNotNull { it.value }

            // link to this account if it's the only possible candidate
            if (accountsList.size == 1) {
                val acc = accountsList[0]

                AccountDataStore.accToAuth().value?.let { accToAuth ->
                    // is there a link for any of these?
                    val links = accToAuth.filter { it ->
                        it.value.authenticatorId == authenticator.id
                                || it.value.accountId == acc.id
                    }

                    // No link is made if the authenticator or the account already has one, or if
                    // requestingDomain is set.
                    if (links.isEmpty() && requestingDomain == null) {
                        AccountDataStore.save(key, AccToAuth(acc.id, authenticator.id))
                    }
                }
            }
        }
    }
}
