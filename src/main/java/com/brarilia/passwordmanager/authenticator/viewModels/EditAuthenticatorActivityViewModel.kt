/*
 * An edit-screen version of AuthenticatorViewModel. Its save changes only the domain and email of
 * the authenticator already loaded into it and stores that loaded object, and its companion looks
 * up an authenticator by id.
 */
package com.brarilia.passwordmanager.authenticator.viewModels

import com.brarilia.passwordmanager.authenticator.AuthenticatorTracking
import com.brarilia.passwordmanager.authenticator.models.Authenticator
import com.brarilia.passwordmanager.data.AccountDataStore

class EditAuthenticatorActivityViewModel : AuthenticatorViewModel() {
    var authenticator: Authenticator? = null

    override fun save(authenticator: Authenticator) {
        // While no authenticator is loaded, nothing is saved or tracked. All fields of the
        // incoming object other than domain and email are ignored.
        this.authenticator?.run {
            if (this.domain != authenticator.domain) {
                this.domain = authenticator.domain
            }

            if (this.email != authenticator.email) {
                this.email = authenticator.email
            }

            AccountDataStore.save(this@EditAuthenticatorActivityViewModel.key, this)
            AuthenticatorTracking.trackEdit()
        }
    }

    companion object {
        @JvmStatic
        fun getAuthenticatorById(authenticatorId: String?): Authenticator? {
            // A null or empty id returns null without reading the store.
            if (authenticatorId == null || authenticatorId.isEmpty())
                return null

            return AccountDataStore.authenticators().value?.get(authenticatorId)
        }
    }
}
