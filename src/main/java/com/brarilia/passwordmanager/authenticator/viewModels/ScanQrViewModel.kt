/*
 * Turns a scanned otpauth URI into an Authenticator and saves it, then triggers a sync and records
 * a tracking event. It also drives the camera-permission request and checks whether any stored
 * authenticator has no account link. interpretQrScan returns null at the first failed check, so
 * callers only receive an object whose label and secret both passed validation.
 */
package com.brarilia.passwordmanager.authenticator.viewModels

import android.Manifest
import android.app.Activity
import android.net.Uri
import androidx.fragment.app.Fragment
import com.brarilia.passwordmanager.PermissionHelper
import com.brarilia.passwordmanager.Tracking
import com.brarilia.passwordmanager.authenticator.AddMode
import com.brarilia.passwordmanager.authenticator.AuthenticatorTracking
import com.brarilia.passwordmanager.authenticator.models.Authenticator
import com.brarilia.passwordmanager.data.AccountDataStore
import com.brarilia.passwordmanager.sync.SyncManager
import java.util.LinkedHashSet
import org.jboss.aerogear.security.otp.Totp

class ScanQrViewModel : AuthenticatorViewModel() {


    fun interpretQrScan(str: String): Authenticator? {
        val otpAuth = Authenticator()
        val parse = Uri.parse(str)
        if (parse.scheme == OTP_SCHEME) {
            if (parse.authority != TOTP) {
                return null
            }
        } else {
            return null
        }
        // For some reason the getPath API call on Uri doesn't
        // strip the leading slash, so we have to do it manually.
        val label = parse.path?.drop(1)?.trim()

        if (label.isNullOrEmpty()) {
            return null
        }
        // A label without a colon becomes the whole account name. With a colon, only the first two
        // parts are used, so "a:b:c" gives issuer "a" and account "b".
        if (label.indexOf(':') == -1) {
            otpAuth.accountName = label
        } else {
            val split = label.split(":")
            if (split == null || split.size <= 1) {
                return null
            }
            // An empty prefix such as ":bob" leaves the issuer unset, so the issuer query
            // parameter can fill it later.
            if (split[0].isNotEmpty())
                otpAuth.issuer = split[0]
            val accountName = split[1]

            if (accountName.isNullOrEmpty()) {
                return null
            }
            otpAuth.accountName = accountName
        }

        val secret = parse.getQueryParameter(SECRET_PARAM)
        if (secret == null) {
            return null
        } else {
            try {
                // generating a code fails for an invalid secret
                Totp(secret).now()
                otpAuth.secret = secret
            } catch (pe: Exception) {
                return null
            }
        }

        // The issuer query parameter is consulted only when the label supplied no issuer, so the
        // label prefix takes precedence.
        if (otpAuth.issuer.isEmpty()) {
            val issuer = parse.getQueryParameter(SERVICE_PARAM)
            if (issuer != null && issuer.isNotEmpty())
                otpAuth.issuer = issuer
        }

        return otpAuth
    }

    override fun save(authenticator: Authenticator) {
        super.save(authenticator)
        SyncManager.triggerSync()
        // track add as scanned
        val context = if (requestingDomain == null)
            Tracking.OccurrenceContext.AUTHENTICATOR
        else
            Tracking.OccurrenceContext.PASSWORD
        AuthenticatorTracking.trackAdded(AddMode.SCANNED, authenticator.issuer, context, requestingDomain)
    }

    fun onGrantPermissionsCtaClicked(fragment: Fragment) {
        val activity: Activity = fragment.activity as? Activity
                ?: return

        var doNotAskAgain = false

        // If the system would show a rationale, the user has not permanently denied the
        // permission, so a stored do-not-ask flag is reset to false. Otherwise, the stored flag
        // decides between opening app settings and making a fresh request.
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            val hideRationale = PermissionHelper.preferences.contains("doNotAskAgain_" + Manifest.permission.CAMERA)
            if (hideRationale)
                PermissionHelper.setDoNotAskAgain(Manifest.permission.CAMERA, false)
        } else {
            doNotAskAgain = PermissionHelper.preferences.getBoolean("doNotAskAgain_" + Manifest.permission.CAMERA, false)
        }

        if (doNotAskAgain) {
            //send to settings
            PermissionHelper.openAppSettings(activity)
        } else {
            //normal flow
            fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), 54874)
        }

    }


    /**
     * Returns true only when at least one authenticator's id appears in no
     * account-to-authenticator link. An empty or null authenticator store gives false.
     */
    fun areAuthenticatorsAvailable(): Boolean {
        val authenticatorsList = AccountDataStore.authenticators().all
        if (authenticatorsList == null || authenticatorsList.isEmpty()) {
            return false
        } else {
            // Collecting the linked ids into a set lets each authenticator be checked with a
            // single lookup.
            val idsFromAccToAuth = LinkedHashSet<String>()
            val allA2As = AccountDataStore.accToAuths().all
            if (allA2As != null)
                for ((_, accToAuthItem) in allA2As)
                    idsFromAccToAuth.add(accToAuthItem.authenticatorId)

            val allAuths = AccountDataStore.authenticators().all
            if (allAuths != null)
                for ((_, value) in allAuths) {
                    if (!idsFromAccToAuth.contains(value.id)) {
                        return true
                    }
                }
        }
        return false
    }

    companion object {
        val TAG: String = ScanQrViewModel::class.java.simpleName
    }

    private val OTP_SCHEME = "otpauth"
    private val TOTP = "totp"
    private val HOTP = "hotp"
    private val SECRET_PARAM = "secret"
    private val SERVICE_PARAM = "issuer"
    private val COUNTER_PARAM = "counter"
}
