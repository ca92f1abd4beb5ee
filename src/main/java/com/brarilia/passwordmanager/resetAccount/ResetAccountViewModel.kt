package com.brarilia.passwordmanager.resetAccount

import android.app.Activity
import androidx.lifecycle.ViewModel
import android.content.DialogInterface
import com.brarilia.passwordmanager.userAccount.user.ActionCallback
import com.brarilia.passwordmanager.userAccount.user.UserDataManager

class ResetAccountViewModel : ViewModel(), ActionCallback {

    private var resetAccountManager = UserDataManager()
    /**
     * Nullable, so results that arrive with no navigator attached are silently dropped.
     */
    var resetAccountNavigator: ResetAccountNavigator? = null

    override fun onEnd() {
        resetAccountNavigator?.showSuccess()
    }

    override fun onStart() {
        resetAccountNavigator?.showError()
    }

    // Confirms the dialog and sends the reset request for the current user
    class ResetAccountConfirmListener(private val model: ResetAccountViewModel, private val activity: Activity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            model.resetAccountNavigator?.dismissDialog()
            // The view model itself is the callback, so the result reaches onEnd (success) or
            // onStart (failure) above.
            model.resetAccountManager.resetAccount(activity, model)
        }
    }
}
