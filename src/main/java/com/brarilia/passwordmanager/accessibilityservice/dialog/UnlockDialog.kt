/*
 * Opens the fill dialog in a state that hides the recycler list and shows listContainer instead.
 * It stores either accounts with domain keys or OTP entries, just as the other dialogs do. A
 * companion flag records which kind was stored, and isOtpMode reports that flag.
 */
package com.brarilia.passwordmanager.accessibilityservice.dialog

import android.view.View
import app.account.VaultAccount
import app.authenticator.model.Authenticator2
import autofill.AutofillMonitor
import totp.TotpEntry

class UnlockDialog : BaseFillDialog() {

    override fun isOtpMode(): Boolean = authenticatorMode

    override fun loadData() {
        // Builds no rows; it only switches which view is visible.
        listContainer.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    companion object {
        /**
         * Static and shared across instances. Each show method sets it before opening the dialog,
         * so isOtpMode reflects the most recent show call.
         */
        private var authenticatorMode = false

        fun setAuthenticatorMode(isAuth: Boolean) {
            authenticatorMode = isAuth
        }

        @JvmStatic
        fun showAccounts(monitor: AutofillMonitor?, accountsList: List<VaultAccount>?, domainsList: List<String>) {
            setAuthenticatorMode(false)
            matchedAccounts = accountsList
            selectedKeys = ArrayList(domainsList)
            showFillDialog(monitor, UnlockDialog::class.java)
        }

        @JvmStatic
        fun showAuthenticators(monitor: AutofillMonitor?, authenticatorsList: List<TotpEntry<Authenticator2>>) {
            setAuthenticatorMode(true)
            // As in OtpDialog, the list must be a java.util.ArrayList or the cast throws
            // ClassCastException.
            matchedOtpEntries = authenticatorsList as ArrayList<TotpEntry<Authenticator2>>
            showFillDialog(monitor, UnlockDialog::class.java)
        }
    }
}
