/*
 * Backs the authenticator list screen by exposing the stored authenticators and account links from
 * AccountDataStore. It also keeps authAccMap, a lookup from an authenticator id to its linked
 * account. refreshLinks builds this map when the view model is created, and nothing here updates
 * it when the LiveData changes, so it must be refreshed after links or accounts change. Static
 * helpers in the companion open the create and edit screens and handle copying a key from a list
 * item.
 */
package com.brarilia.passwordmanager.authenticator.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.BaseActivity
import com.brarilia.passwordmanager.authenticator.AuthenticatorTracking
import com.brarilia.passwordmanager.authenticator.adapters.AuthenticatorAdapterModel
import com.brarilia.passwordmanager.authenticator.activities.EditAuthenticatorActivity
import com.brarilia.passwordmanager.authenticator.activities.NewAuthenticatorActivity
import com.brarilia.passwordmanager.authenticator.models.AccToAuth
import com.brarilia.passwordmanager.authenticator.models.Authenticator
import com.brarilia.passwordmanager.authenticator.dialogs.AuthFtuDialog
import com.brarilia.passwordmanager.authenticator.dialogs.AuthFtuType
import com.brarilia.passwordmanager.data.AccountDataStore
import com.brarilia.passwordmanager.sync.SyncManager
import com.brarilia.passwordmanager.models.accountModels.Account
import com.brarilia.passwordmanager.utils.ClipboardHelper

class AuthenticatorsListFragmentViewModel : ViewModel() {
    var navigator: AuthenticatorListNavigator? = null

    var isOpenForFill = false

    /**
     * These hold the LiveData objects that AccountDataStore returns when the view model is
     * created, so readers see the store's current values through them.
     */
    val authenticatorsLiveData: MutableLiveData<HashMap<String, Authenticator>> = AccountDataStore.authenticators()
    val accToAuthLiveData: MutableLiveData<HashMap<String, AccToAuth>> = AccountDataStore.accToAuth()
    val authAccMap: MutableMap<String, Account> = LinkedHashMap()

    var currentModifiedAuthId: String? = null

    /**
     * The navigator is set after show, using whatever navigator this view model has at that
     * moment; if it is null, the dialog gets none.
     */
    fun showFtuDialog(supportFragmentManager: FragmentManager, type: AuthFtuType) {
        val dialog = AuthFtuDialog.create(type)
        dialog.show(supportFragmentManager, AuthFtuDialog::class.java.simpleName)
        dialog.navigator = navigator
    }

    init {
        refreshLinks()
    }

    fun refreshLinks() {
        // The map is cleared first so that links removed from the store do not stay in it. Links
        // whose account is missing from the accounts LiveData are skipped. If two links name the
        // same authenticator, the one visited later wins.
        authAccMap.clear()
        accToAuthLiveData.value?.let { links ->
            for (obj in links.values) {
                AccountDataStore.accounts().value?.get(obj.accountId)?.let {
                    authAccMap.put(obj.authenticatorId, it)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun openScanNewAuthenticatorActivity(fragment: Fragment) {
            val intent = Intent(fragment.context, NewAuthenticatorActivity::class.java)
            // This request code, and the one in onEditClicked, must match what the fragment checks
            // when the result comes back.
            BaseActivity.startActivityForResult(fragment, intent, 5762)
        }

        @JvmStatic
        fun onEditClicked(fragment: Fragment, authenticator: Authenticator) {
            val authenticatorId = authenticator.id
            val intent = Intent(fragment.context, EditAuthenticatorActivity::class.java)
            // The edit screen reads the authenticator id under this extra key.
            intent.putExtra("extra_authenticator_id", authenticatorId)
            BaseActivity.startActivityForResult(fragment, intent, 54874)
        }

        @JvmStatic
        fun onListItemCopied(context: Context, authenticator: AuthenticatorAdapterModel) {
            // copy key to clipboard
            ClipboardHelper.copy(context, authenticator.key, context.getString(R.string.copied_auth_key_toast))

            // sync
            SyncManager.sync()

            // analytics
            AuthenticatorTracking.track("copy")
        }
    }
}
