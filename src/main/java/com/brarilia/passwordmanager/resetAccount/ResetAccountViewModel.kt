/*
 * Runs an account reset through UserDataManager and reports the result to an optional navigator.
 * The view model is its own ResetAccountCallback, so success or error becomes showSuccess or
 * showError, and with no navigator set the result is dropped. The nested dialog listener dismisses
 * the dialog and then starts the reset with the given activity.
 */
package com.brarilia.passwordmanager.resetAccount

import android.app.Activity
import androidx.lifecycle.ViewModel
import android.content.DialogInterface
import com.brarilia.passwordmanager.manager.user.ResetAccountCallback
import com.brarilia.passwordmanager.manager.user.UserDataManager

class ResetAccountViewModel : ViewModel(), ResetAccountCallback {

    private var resetAccountManager = UserDataManager()
    var resetAccountNavigator: ResetAccountNavigator? = null

    override fun onResetCallSuccess() {
        resetAccountNavigator?.showSuccess()
    }

    override fun onError() {
        resetAccountNavigator?.showError()
    }

    // Confirms the dialog and sends the reset request for the current user
    class ResetAccountConfirmListener(private val model: ResetAccountViewModel, private val activity: Activity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            model.resetAccountNavigator?.dismissDialog()
            model.resetAccountManager.resetAccount(activity, model)
        }
    }
}
