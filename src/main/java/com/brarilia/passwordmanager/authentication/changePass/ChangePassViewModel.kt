/*
 * Handles a change of the master password. The view model gets the breach check outcome through
 * BreachedCallback and refuses a new password that equals any stored account password. Otherwise
 * it derives new keys, authenticates with the backend and stores the returned session data.
 * Results reach the screen through changePassNavigatorRef, which holds the navigator only weakly,
 * so messages are dropped once the navigator has been collected. key must be set before
 * updateMasterPassword runs, or the change ends with a generic error.
 */
package com.brarilia.passwordmanager.authentication.changePass

import androidx.lifecycle.ViewModel
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.accounts.activities.AccountsActivityHelper
import com.brarilia.passwordmanager.authentication.changePass.error.ChangePassError
import com.brarilia.passwordmanager.backend.BackendCallback
import com.brarilia.passwordmanager.backend.BackendClient
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.data.AccountDataStore
import com.brarilia.passwordmanager.encryption.EncryptionUtil
import com.brarilia.passwordmanager.manager.BreachedCallback
import com.brarilia.passwordmanager.manager.BreachedManager
import com.brarilia.passwordmanager.manager.BreachedManagerImpl
import com.brarilia.passwordmanager.models.accountModels.Account
import com.brarilia.passwordmanager.session.SessionManager
import com.brarilia.passwordmanager.utils.EnvironmentUtil
import java.lang.ref.WeakReference

class ChangePassViewModel : ViewModel(), BreachedCallback {

    /**
     * Input to both key derivations in updateMasterPassword; a null or empty value makes that
     * method show a generic error.
     */
    var key: String? = null

    var changePassNavigatorRef: WeakReference<ChangePassNavigator>? = null

    private val mContext = PManagerApplication.instance

    private val breachedManager: BreachedManager = BreachedManagerImpl()

    /**
     * Example: accounts named Mail and Bank build "\n - Mail\n - Bank\n", which is inserted into
     * the reused_mp_message string.
     */
    private fun getPassAlreadyUsedMessage(usedPassAccounts: List<Account>): String {
        val builder = StringBuilder()
        builder.append("\n")

        for (account in usedPassAccounts) {
            builder.append(" - ").append(account.name).append("\n")
        }

        return mContext.getString(R.string.reused_mp_message, builder.toString())
    }

    override fun isBreached() {
        changePassNavigatorRef?.get()?.showError(ChangePassError(R.string.breached_pass_message, ChangePasswordErrorType.BREACHED_PASS))
    }

    /**
     * secureObject is cast to String, so any other type throws ClassCastException. The new
     * password is compared for exact equality with each stored account password. One or more
     * matches show a warning that lists those accounts and leave the password unchanged, while a
     * null account map counts as no match.
     */
    override fun isSecure(secureObject: Any) {
        val masterPassword = secureObject as String
        val accounts = AccountDataStore.getInstance().getAccounts()
        val usedPassAccounts = accounts?.values?.filter { it.password == masterPassword }
        if (usedPassAccounts != null && usedPassAccounts.isNotEmpty()) {
            changePassNavigatorRef?.get()?.showBreachWarning(getPassAlreadyUsedMessage(usedPassAccounts))
        } else {
            updateMasterPassword(masterPassword)
        }
    }

    /**
     * Derives the new keys from [key] and [newPassword], authenticates with them
     * and stores the returned session data.
     *
     * @param  newPassword the new master password.
     */
    fun updateMasterPassword(newPassword: String) {
        if (key.isNullOrEmpty()) {
            changePassNavigatorRef?.get()?.showError(ChangePassError())
            return
        }

        // encryptionKey depends on the new password, while emailMasterKey depends only on key and
        // is later stored as the password hash.
        val encryptionKey = EncryptionUtil.deriveKey(key!!, newPassword)
        val emailMasterKey = EncryptionUtil.deriveKey(key!!, key!!)
        AccountsActivityHelper.hideLoading()
        // the result is not used; the derived key is not ciphertext, so this yields null
        EncryptionUtil.decrypt(newPassword, encryptionKey)

        // Both derived values must be non-empty; otherwise the backend is not called and a generic
        // error is shown.
        if (!encryptionKey.isNullOrEmpty() && !emailMasterKey.isNullOrEmpty()) {
            // Authenticate user to get the auth token
            BackendClient.authenticate(mContext, encryptionKey, emailMasterKey, object : BackendCallback() {
                override fun onPmAuthSuccess(response: PMAuthResponse?, enableAds: Boolean) {
                    AccountsActivityHelper.hideLoading()
                    // The key from the response is stored still encrypted, while its decryption
                    // with the new password goes to storeAuthResponse.
                    val encryptedKey = response?.data?.user?.key
                    val decryptionKey = EncryptionUtil.decrypt(newPassword, encryptedKey)
                    SessionManager.setEncryptionKey(encryptedKey)
                    SessionManager.setPasswordHash(emailMasterKey)
                    //store access_token for later usage
                    SessionManager.setAuthToken(response?.data?.authToken)
                    EnvironmentUtil.storeAuthResponse(response, decryptionKey)
                    // Successfully logged in
                    changePassNavigatorRef?.get()?.onPasswordChangeSucceeded(newPassword)
                }

                // Every backend error code and message ends in the same generic ChangePassError,
                // shown after the loading indicator is hidden.
                override fun onPmAuthError(code: Int, message: String) {
                    AccountsActivityHelper.hideLoading()
                    changePassNavigatorRef?.get()?.showError(ChangePassError())
                }
            })
        } else {
            // error key
            changePassNavigatorRef?.get()?.showError(ChangePassError())
        }
    }

    companion object {

        /**
         * Only checks that both fields are non-empty; whether the two values match is not checked
         * here.
         */
        @JvmStatic
        fun isPasswordCompleted(password: String, confirmedPass: String): Boolean {
            return password.isNotEmpty() && confirmedPass.isNotEmpty()
        }
    }
}
