/*
 * Builds the list for the OTP variant of the fill dialog: one row per matched TOTP entry, a text
 * row when none matched, and a closing placeholder row. show stores the entries in a field shared
 * through BaseFillDialog and then opens the dialog, and loadData reads that field.
 */
package com.brarilia.passwordmanager.accessibilityservice.dialog

import app.authenticator.model.Authenticator2
import autofill.AutofillMonitor
import totp.TotpEntry
import ui.rows.AuthenticatorOtpItem
import ui.rows.PlaceholderItem
import ui.rows.TextItem

class OtpDialog : BaseFillDialog() {

    override fun loadData() {
        val rows = mutableListOf<Any>()

        val authenticators = matchedOtpEntries
        if (authenticators != null) {
            for (authenticator in authenticators) {
                rows.add(AuthenticatorOtpItem(authenticator))
            }
        }
        if (rows.isEmpty()) {
            // The false arguments to TextItem and PlaceholderItem separate these rows from the
            // account rows, which pass true.
            rows.add(TextItem(isTargetValid(), false))
        }
        rows.add(PlaceholderItem(false))

        adapter?.apply {
            clearItems()
            addItems(rows)
            notifyDataSetChanged()
        }
    }

    companion object {
        @JvmStatic
        fun show(monitor: AutofillMonitor?, authenticatorsList: List<TotpEntry<Authenticator2>>) {
            // The cast requires callers to pass a java.util.ArrayList; any other List
            // implementation throws ClassCastException here.
            matchedOtpEntries = authenticatorsList as ArrayList<TotpEntry<Authenticator2>>
            showFillDialog(monitor, OtpDialog::class.java)
        }
    }
}
