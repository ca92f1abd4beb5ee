/*
 * Turns scanned otpauth URIs into authenticators and saves them with tracking. parseUri checks the
 * scheme and type and splits the path into service and username. It then checks the secret by
 * generating a code with it, and falls back to the issuer parameter for the service. Saving goes
 * through the base class and then logs a "scanned" creation event, whose context depends on
 * whether domain is set.
 */
package app.authenticator.viewmodel

import android.Manifest
import android.net.Uri
import androidx.fragment.app.Fragment
import app.authenticator.model.Authenticator2
import app.di.AppComponentHolder
import app.rateme.RateMeManager
import auth.otp.TotpGenerator
import com.brarilia.passwordmanager.PermissionHelper
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo
import com.brarilia.passwordmanager.data.dataRepos.AuthenticatorsDataRepo
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent

class QrScanViewModel : AuthenticatorViewModel() {

    private val scheme: String = "otpauth"
    private val totpType: String = "totp"
    private val hotpType: String = "hotp"
    private val secretParam: String = "secret"
    private val issuerParam: String = "issuer"
    private val counterParam: String = "counter"

    private val authenticatorsRepo: AuthenticatorsDataRepo =
        AppComponentHolder.getSessionComponent().authenticatorsDataRepo
    private val accountsRepo: AccountsDataRepo = AppComponentHolder.getSessionComponent().accountsDataRepo

    private fun trackScan(authenticator: Authenticator2) {
        RateMeManager.incrementDelightfulActions()
        logEvent(
            TrackingEvents.authenticatorCreated,
            mapOf(
                "add_mode" to "scanned",
                "context" to if (domain == null) {
                    Tracking.OccurrenceContext.AUTHENTICATOR.value
                } else {
                    Tracking.OccurrenceContext.PASSWORD.value
                },
                "service_name" to authenticator.service,
                "domain" to domain
            )
        )
    }

    override fun saveAuthenticator(authenticator: Authenticator2) {
        super.saveAuthenticator(authenticator)
        trackScan(authenticator)
    }

    /**
     * Returns true as soon as one authenticator has no account found by its id. It returns false
     * when the record list is null or empty, or when every authenticator is linked.
     */
    fun hasUnlinkedAuthenticators(): Boolean {
        authenticatorsRepo.recordValues?.takeIf { it.isNotEmpty() }
            ?.forEach { auth ->
                accountsRepo.findAccountByAuthenticatorId(auth.recordId)?.let {} ?: return true
            }
        return false
    }

    fun parseUri(uriString: String): Authenticator2? {
        val authenticator: Authenticator2 = Authenticator2()
        val uri = Uri.parse(uriString)

        if (scheme != uri.scheme || uri.authority != totpType) {
            // unsupported URIs are rejected here
            return null
        }

        // get path and separate the service name from the username
        val path = uri.path
            ?.drop(1)  // remove the '/', leaving only "SERVICE:USERNAME" or "USERNAME"
            ?.trim()

        if (path.isNullOrEmpty()) {
            return null
        }

        // Example: path "alice" gives username alice and leaves the service empty.
        if (path.indexOf(':') == -1) {
            authenticator.updateUsername(path)
        } else {
            // Example: "Example:alice" gives service Example and username alice, and any parts
            // after a second colon are dropped. "Example:" or ":" returns null because the
            // username part is empty.
            val splitPath = path.split(":")

            if (splitPath.size > 1) {
                if (splitPath[0].isNotEmpty()) {
                    authenticator.updateService(splitPath[0])
                }
                if (splitPath[1].isNotEmpty()) {
                    authenticator.updateUsername(splitPath[1])
                } else {
                    return null
                }
            } else {
                return null
            }
        }

        // check out the query (params)
        val secretParamValue: String? = uri.getQueryParameter(secretParam)

        // A URI without a secret parameter is rejected.
        @Suppress("DEPRECATION") if (secretParamValue == null) {
            return null
        } else {
            try {
                // Generating a code is the validity check. Any exception from TotpGenerator
                // rejects the URI, and the key is stored only when generation succeeds.
                TotpGenerator(secretParamValue)
                    .generate()
                authenticator.updateKey(secretParamValue)
            } catch (e: Exception) {
                return null
            }

            // A service taken from the path wins over the issuer parameter. An absent or empty
            // issuer leaves the service empty.
            if (authenticator.service.isEmpty()) {
                val issuerParamValue =
                    uri.getQueryParameter(issuerParam)
                if (!issuerParamValue.isNullOrEmpty()) {
                    authenticator.updateService(issuerParamValue)
                }
            }

            return authenticator
        }
    }

    fun openCamera(fragment: Fragment) {
        val activity = fragment.activity ?: return
        // Once camera permission was denied with do-not-ask-again, the app settings open instead
        // of a new request.
        if (PermissionHelper.isDoNotAskAgain(activity, Manifest.permission.CAMERA)) {
            PermissionHelper.openAppSettings(activity)
        } else {
            fragment.requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                NewAuthenticatorViewModel.REQ_CODE_EDIT_AUTHENTICATOR
            )
        }
    }

    companion object {
        val TAG = QrScanViewModel::class.java.simpleName
    }
}
