/*
 * Fills the fill dialog's list with one row per matched vault account, adds a text row when there
 * are none, and always ends with a placeholder row. show stores the accounts and domain keys in
 * fields shared through BaseFillDialog before opening the dialog, so loadData reads whatever show
 * stored last.
 */
package com.brarilia.passwordmanager.accessibilityservice.dialog

import app.account.VaultAccount
import autofill.AutofillMonitor
import ui.rows.AccountItem
import ui.rows.PlaceholderItem
import ui.rows.TextItem

class AccountsDialog : BaseFillDialog() {

    override fun loadData() {
        val rows = mutableListOf<Any>()

        val accounts = matchedAccounts
        if (accounts != null) {
            for (account in accounts) {
                rows.add(AccountItem(account))
            }
        }
        // A null list and an empty list both give the single TextItem; the true argument here is
        // where OtpDialog passes false.
        if (rows.isEmpty()) {
            rows.add(TextItem(isTargetValid(), true))
        }
        rows.add(PlaceholderItem(true))

        // When adapter is null, no rows are shown.
        adapter?.apply {
            clearItems()
            addItems(rows)
            notifyDataSetChanged()
        }
    }

    companion object {
        @JvmStatic
        fun show(monitor: AutofillMonitor?, accountsList: List<VaultAccount>?, domainsList: List<String>) {
            matchedAccounts = accountsList
            selectedKeys = ArrayList(domainsList)
            showFillDialog(monitor, AccountsDialog::class.java)
        }
    }
}
