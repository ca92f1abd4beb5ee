/*
 * Backs the authenticator list screen. It exposes the session's account and authenticator live
 * data, keeps an index from authenticator id to linked account, and starts the edit, scan and
 * first-use dialog flows. The index is filled once at construction by loadAccounts and is rebuilt
 * only when loadAccounts is called again, so callers must reload after accounts change. Scan
 * results come back through onActivityResult under request code 5762, which sets authenticatorId.
 */
package app.authenticator.viewmodel

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.account.VaultAccount
import app.authenticator.model.Authenticator2
import app.di.AppComponentHolder
import app.ftu.ui.FtuDialogFragment
import app.rateme.RateMeManager
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authenticator.activities.EditAuthenticatorActivity
import com.brarilia.passwordmanager.authenticator.activities.NewAuthenticatorActivity
import com.brarilia.passwordmanager.authenticator.dialogs.AuthFtuType
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.utils.ClipboardHelper

internal class NewAuthenticatorViewModel(application: Application) :
    AndroidViewModel(application) {

    val accountsLiveData: LiveData<HashMap<String, VaultAccount>> =
        AppComponentHolder.getSessionComponent().accountsDataRepo.accounts

    val authenticatorsLiveData: MutableLiveData<HashMap<String, Authenticator2>> =
        AppComponentHolder.getSessionComponent().authenticatorsDataRepo.recordsLiveData
    var authenticatorId: String? = null
    /**
     * Keyed by each account's authenticatorId. If two accounts link the same authenticator,
     * associateBy keeps the last one.
     */
    val accountsByAuthenticatorId: MutableMap<String, VaultAccount> = mutableMapOf()

    var refreshListener: Refreshable? = null
    var shownForAutofill = false

    init {
        loadAccounts()
    }

    /**
     * Null when no account in the last loaded index links this authenticator.
     */
    fun findAccount(authenticator: Authenticator2): VaultAccount? {
        return if (accountsByAuthenticatorId.containsKey(authenticator.recordId)) {
            accountsByAuthenticatorId[authenticator.recordId]
        } else null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the scanner's request code is handled. The id comes from the "extra_id" extra, and
        // a null intent sets authenticatorId back to null.
        if (requestCode == 5762) {
            authenticatorId = data?.getStringExtra("extra_id")
        }
    }

    fun openEditAuthenticator(fragment: Fragment, authenticator: Authenticator2) {
        EditAuthenticatorActivity.launch(
            fragment,
            requestCode = REQ_CODE_EDIT_AUTHENTICATOR,
            authenticatorId = authenticator.recordId
        )
    }

    fun copyAuthenticatorCode(context: Context, authenticator: Authenticator2) {
        ClipboardHelper.copyToClipboard(
            context,
            authenticator.generateCode(),
            context.getString(R.string.authenticator)
        )

        RateMeManager.incrementDelightfulActions()
        logEvent(TrackingEvents.authenticatorUsed, mapOf("action" to "copy"))
    }

    /**
     * With camera permission already held, the scanner starts at once. Otherwise the method only
     * requests permission, reusing REQ_CODE_EDIT_AUTHENTICATOR, and does not start the scanner
     * itself.
     */
    fun requestCameraScan(fragment: Fragment) {
        if (ContextCompat.checkSelfPermission(
                getApplication(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startScanner(fragment)
        } else {
            fragment.requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                REQ_CODE_EDIT_AUTHENTICATOR
            )
        }
    }

    fun startScanner(fragment: Fragment) {
        NewAuthenticatorActivity.startForResult(fragment, 5762)
    }

    fun loadAccounts() {
        // The index is cleared first so accounts that are gone or unlinked don't linger. If the
        // accounts live data has no value yet, the index stays empty.
        accountsByAuthenticatorId.clear()
        accountsLiveData.value?.let {
            val linkedAccounts = it.values
                .filter { acc -> acc.authenticatorId.isNotEmpty() }
                .associateBy { acc -> acc.authenticatorId }
            accountsByAuthenticatorId.putAll(linkedAccounts)
        }
    }

    fun showFtu(supportFragmentManager: FragmentManager, type: AuthFtuType) {
        val ftuDialog: FtuDialogFragment = FtuDialogFragment.newInstance(type)
        ftuDialog.show(supportFragmentManager, FtuDialogFragment::class.java.simpleName)
        // refreshListener is handed over after show; a null listener is passed on as is.
        ftuDialog.setListener(refreshListener)
    }

    fun refreshAuthenticators() {
        // Asks the vault to update only authenticator records.
        VaultHelper.updateRepositories(RecordType.AUTHENTICATOR)
    }

    companion object {
        const val REQ_CODE_EDIT_AUTHENTICATOR = 54874
    }
}
