package app.ui.resetaccount

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.userAccount.user.ActionCallback
import com.brarilia.passwordmanager.userAccount.user.UserDataManager

/**
 * Shows the reset confirmation, runs the reset and reports results through the registered
 * navigator.
 */
class ResetAccountViewModel : ViewModel(), ActionCallback {

    /**
     * Null until setNavigator is called and again once the fragment's view is gone, so the safe
     * calls below drop any callback made then.
     */
    private var navigator: ResetNavigator? = null
    private var userDataManager: UserDataManager = UserDataManager()

    fun showResetConfirmDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.reset_master_password_confirm_title)
        // Cancelling, or pressing the negative button, dismisses the dialog without resetting.
        builder.setCancelable(true)
        builder.setMessage(R.string.reset_master_password_confirm_message)
        builder.setPositiveButton(activity.getString(R.string.yes)) { dialog, which ->
            // User is sure and wants the account to be reset
            onResetConfirmed(activity, dialog, which)
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    fun setNavigator(navigator: ResetNavigator?) {
        this.navigator = navigator
    }

    private fun onResetConfirmed(activity: Activity, dialog: DialogInterface, which: Int) {
        navigator?.setLoading(true) // Start loading
        // Results arrive through this object's onError and onSuccess callbacks.
        userDataManager.resetAccount(activity, this)
    }

    override fun onError() {
        navigator?.showError() // Stop loading
    }

    override fun onSuccess() {
        navigator?.onResetSuccess()
    }
}
