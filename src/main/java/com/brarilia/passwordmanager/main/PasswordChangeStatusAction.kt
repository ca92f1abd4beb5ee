/*
 * Acts as a callback on the account map: if the security record's account is present, it opens the
 * account details screen through LockAppCompatActivity with the record's category and a flag to
 * show the change-password option.
 */
package com.brarilia.passwordmanager.main

import android.content.Intent
import app.account.VaultAccount
import app.securitystatus.AccountSecurityRecord
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.securityStatus.activities.AccountDetailsSSActivity

internal class PasswordChangeStatusAction(private val pwdModel: AccountSecurityRecord, private val activity: MainActivity) : (HashMap<String, VaultAccount>) -> Unit {

    override fun invoke(accounts: HashMap<String, VaultAccount>) {
        // Accounts missing from the map are skipped without any message.
        if (accounts.containsKey(pwdModel.accountId)) {
            val intent = Intent(activity, AccountDetailsSSActivity::class.java)
            intent.putExtra("extra_account_id", pwdModel.accountId)
            intent.putExtra("extra_list_type", pwdModel.securityStatusCategory)
            intent.putExtra("extra_display_change_pass", true)
            LockAppCompatActivity.launchActivity(activity, intent)
        }
    }

}
