/*
 * Edits one stored authenticator through a working record held in editedAuthenticator.
 * startEditing fills it from the given record. saveAuthenticator applies only a changed service or
 * username to it, saves it to the repo and logs an edit event. deleteAuthenticator removes it by
 * id. Until startEditing gets a non-null record, save and delete do nothing.
 */
package app.authenticator.viewmodel

import app.authenticator.model.Authenticator2
import app.di.AppComponentHolder
import app.listener.ExtendedListenerCallback
import com.brarilia.passwordmanager.data.dataRepos.AuthenticatorsDataRepo
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.trackEvent

internal class EditAuthenticatorViewModel : AuthenticatorViewModel() {
    private val repo: AuthenticatorsDataRepo =
        AppComponentHolder.getSessionComponent().authenticatorsDataRepo

    var editedAuthenticator: Authenticator2? = null
        private set

    override fun saveAuthenticator(authenticator: Authenticator2) {
        editedAuthenticator?.let {
            if (it.service != authenticator.service) {
                it.updateService(authenticator.service)
            }
            if (it.username != authenticator.username) {
                it.updateUsername(authenticator.username)
            }
            // The working record is saved, not the argument, so fields other than service and
            // username keep the values taken at startEditing.
            repo.save(it)

            trackEvent(TrackingEvents.authenticatorEdited)
        }
    }

    fun deleteAuthenticator() {
        editedAuthenticator?.let {
            repo.deleteById(it.recordId)
        }
    }

    /**
     * Looks the id up in the repo's current live map. A null or empty id, a map with no value yet,
     * or an unknown id all give null.
     */
    fun findAuthenticator(authenticatorId: String?): Authenticator2? {
        if (!authenticatorId.isNullOrEmpty()) {
            repo.recordsLiveData.value?.let { authenticators ->
                return authenticators[authenticatorId]
            }
        }
        return null
    }

    fun checkChanges(authenticator: Authenticator2) {
        // If service and username are unchanged, returnAuthenticatorId is reported. Any change
        // calls confirmDiscardChanges when the view supports it.
        if (editedAuthenticator?.service == authenticator.service && editedAuthenticator?.username == authenticator.username) {
            view?.returnAuthenticatorId(authenticator.recordId)
        } else {
            (view as? ExtendedListenerCallback)?.confirmDiscardChanges()
        }
    }

    fun startEditing(authenticator: Authenticator2?) {
        authenticator?.let {
            editedAuthenticator = Authenticator2(it)
        }
    }
}
