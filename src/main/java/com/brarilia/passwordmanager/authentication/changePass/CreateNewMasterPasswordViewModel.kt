/*
 * Validates a new master password, has it checked for breaches, and then looks for vault entries
 * already using it. A password that passes these checks goes to updateMasterPassword, which
 * re-encrypts the vault and then calls submitNewPassword. submitNewPassword encrypts the keystore
 * keys under the new password and sends them to the backend. AuthResultCallback stores what the
 * backend returns. Every outcome reaches the screen only through the weakly held navigator, so
 * setNavigator must come before changePassword. The skipChecks flag bypasses both the duplicate
 * search and the vault re-encryption.
 */
package com.brarilia.passwordmanager.authentication.changePass

import app.account.VaultAccount
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import breach.BreachCallback
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo
import com.brarilia.passwordmanager.data.filemanager.FileKeyCipher
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.hibp.HibpService
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.authentication.changePass.error.ChangePassError
import com.brarilia.passwordmanager.utils.passwordUtils.PasswordStrength
import app.crypto.keystore.CryptoHelper
import app.crypto.keystore.KeyStoreManager
import app.di.AppComponentHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import settings.SettingsStore
import app.password.AppInitializer
import java.lang.ref.WeakReference

class CreateNewMasterPasswordViewModel(application: Application) : AndroidViewModel(application), BreachCallback {

    /**
     * Held weakly so the view model does not keep the screen alive; if the reference is never set
     * or is cleared, every result and error is silently dropped.
     */
    var navigatorRef: WeakReference<ChangePassNavigator>? = null
    /**
     * When true, onPasswordNotBreached skips the vault duplicate search and updateMasterPassword
     * skips VaultHelper.changePassword, going straight to submitNewPassword.
     */
    var skipChecks = false

    private val accountsRepo: AccountsDataRepo = AppComponentHolder.sessionComponent.accountsDataRepo
    private var hibpService = HibpService()

    /**
     * Only a locally valid pair reaches the breach check; its outcome comes back through
     * onBreachDetected or onPasswordNotBreached because this view model is passed as the callback.
     */
    fun changePassword(newPassword: String, confirmedPass: String) {
        // local validation first
        val error = validatePasswords(newPassword, confirmedPass)
        if (error == null) {
            // Passwords passed local validation - now checking HIBP:
            hibpService.checkPasswordBreached(newPassword, this)
        } else {
            // Each local error type maps to its own string resource, paired with the same type so
            // the screen can tell them apart.
            navigatorRef?.get()?.let {
                when (error) {
                    ChangePasswordErrorType.EMPTY ->
                        it.showError(ChangePassError(R.string.empty_passwords, ChangePasswordErrorType.EMPTY))

                    ChangePasswordErrorType.NOT_MATCH ->
                        it.showError(ChangePassError(R.string.not_matched, ChangePasswordErrorType.NOT_MATCH))

                    ChangePasswordErrorType.WEAK ->
                        it.showError(ChangePassError(R.string.extra_weak, ChangePasswordErrorType.WEAK))

                    ChangePasswordErrorType.OLD_PASS ->
                        it.showError(ChangePassError(R.string.can_not_use_the_old_management_password, ChangePasswordErrorType.OLD_PASS))

                    else -> {
                        // log message is built but not emitted
                        "unknown error: $error"
                    }
                }
            }
        }
    }

    /**
     * Checks run in order and the first failure wins. For example, "abc"/"abd" gives NOT_MATCH
     * without any strength test, while a strong pair equal to the current password gives OLD_PASS
     * only after passing the strength check.
     */
    private fun validatePasswords(pass1: String, pass2: String): ChangePasswordErrorType? {
        return when {
            // Either field being empty yields EMPTY, even if the other field is filled.
            pass1.isEmpty() || pass2.isEmpty() ->
                ChangePasswordErrorType.EMPTY

            pass1 != pass2 ->
                ChangePasswordErrorType.NOT_MATCH

            !isStrongEnough(pass1) ->
                ChangePasswordErrorType.WEAK

            isOldPassword(pass1) ->
                ChangePasswordErrorType.OLD_PASS

            else -> null // No detected issues with passwords locally
        }
    }

    /**
     * A breached password ends the flow here; nothing is re-encrypted or sent.
     */
    override fun onBreachDetected() {
        navigatorRef?.get()?.showError(ChangePassError(R.string.common_pass, ChangePasswordErrorType.BREACHED_PASS))
    }

    /**
     * Accounts with keys a and b give "\n - a\n - b\n", which is inserted into the localized
     * warning; a null collection yields only the newline.
     */
    private fun buildBreachMessage(accounts: Collection<VaultAccount>?): String {
        val sb = StringBuilder()
        sb.append("\n")
        accounts?.forEach { account ->
            sb.append(" - ").append(account.key).append("\n")
        }
        return getApplication<PManagerApplication>().getString(R.string.in_your_password_manager_entries, sb.toString())
    }

    /**
     * The password must reach at least MEDIUM strength; anything weaker is reported as WEAK.
     */
    private fun isStrongEnough(password: String): Boolean {
        return AppInitializer.evaluate(password).isAtLeast(PasswordStrength.MEDIUM)
    }

    /**
     * A true result here is reported as OLD_PASS.
     */
    private fun isOldPassword(password: String): Boolean {
        return SettingsStore.checkSecureKey(password)
    }

    fun setNavigator(changePassNavigator: ChangePassNavigator) {
        navigatorRef = WeakReference(changePassNavigator)
    }

    /**
     * The breach service hands the candidate back as Any; the cast throws ClassCastException if it
     * is not a String.
     */
    override fun onPasswordNotBreached(secureObject: Any) {
        secureObject as String
        if (skipChecks) {
            updateMasterPassword(secureObject)
        } else {
            // Vault entries already using this password block the change and produce a warning
            // that lists them.
            val duplicates = accountsRepo.findAccountsByPassword(secureObject)
            if (duplicates.isNullOrEmpty()) {
                updateMasterPassword(secureObject)
            } else {
                navigatorRef?.get()?.showBreachWarning(buildBreachMessage(duplicates))
            }
        }
    }

    /**
     * Runs on the IO dispatcher; the re-encryption failure is shown on the main thread.
     */
    fun updateMasterPassword(newPassword: String) = viewModelScope.launch(Dispatchers.IO) {
        // Without skipChecks, the vault is re-encrypted first, and a non-null exception stops the
        // flow before any key is sent to the backend.
        if (skipChecks) {
            submitNewPassword(newPassword)
        } else {
            val result = VaultHelper.changePassword(newPassword)
            if (result.exception == null) {
                submitNewPassword(newPassword)
            } else withContext(Dispatchers.Main) {
                // A vault re-encryption failure is shown with the same message and type as a
                // backend failure.
                navigatorRef?.get()?.showError(ChangePassError(R.string.change_password_failed, ChangePasswordErrorType.NETWORK_ERROR))
            }
        }
    }

    /**
     * Called from the IO coroutine, so UI errors are posted back on Main through viewModelScope.
     */
    private fun submitNewPassword(newPassword: String) {
        // A missing keystore key shows an error and aborts.
        val keyValue = KeyStoreManager.getKey()
            ?: run {
                viewModelScope.launch(Dispatchers.Main) {
                    navigatorRef?.get()?.showError(ChangePassError(R.string.change_password_failed, ChangePasswordErrorType.NETWORK_ERROR))
                }
                // This return exits submitNewPassword; the launched error display runs on its own.
                return
            }

        // finalizedKey is the keystore key encrypted under the new password; verifyKey is that key
        // encrypted with itself.
        val finalizedKey = CryptoHelper.encrypt(keyValue, newPassword)
        val verifyKey = CryptoHelper.encrypt(keyValue, keyValue)

        // The file key is optional; when the keystore has none, null is sent in its place.
        val encryptedFileKey = KeyStoreManager.getFileKey()?.let {
            FileKeyCipher.encryptKey(it, newPassword)
        }

        // A null or empty result from either encryption aborts before any network call.
        if (finalizedKey.isNullOrEmpty() || verifyKey.isNullOrEmpty()) {
            viewModelScope.launch(Dispatchers.Main) {
                navigatorRef?.get()?.showError(ChangePassError(R.string.change_password_failed, ChangePasswordErrorType.NETWORK_ERROR))
            }
            return
        }

        val context = getApplication<Application>()
        // The callback receives the new password and verifyKey so it can store them once the
        // backend confirms.
        PMRequestHandler.updateUserProfile(
            context,
            finalizedKey,
            verifyKey,
            encryptedFileKey,
            AuthResultCallback(newPassword, verifyKey, this)
        )
    }

    /**
     * Carries values from submitNewPassword into the backend response handler and reaches the
     * screen through the view model's navigator.
     */
    class AuthResultCallback(
        private val newPassword: String,
        private val verifyKey: String,
        private val viewModel: CreateNewMasterPasswordViewModel
    ) : AuthCallback {

        override fun onSuccess(response: PMAuthResponse, isCached: Boolean) {
            // The key stored locally is the one the backend returns, not the locally computed
            // finalizedKey; the final key for identifying the user is derived from it with the new
            // password.
            val finalizedKey = response?.data?.user?.key
            val finalKey = CryptoHelper.deriveKey(newPassword, finalizedKey)

            // Store the new key and verification key locally.
            SettingsStore.setKey(finalizedKey)
            // The locally computed verifyKey, captured at submission, is stored alongside the
            // backend key.
            SettingsStore.setVerifyKey(verifyKey)

            SettingsStore.setAuthToken(response?.data?.authToken)

            val fileKey = response?.data?.user?.fileKey
            SettingsStore.setFileKeyBackend(fileKey)

            AppUtils.identifyUser(response, finalKey)

            // Success is reported only after all settings have been written and the user has been
            // identified.
            viewModel.navigatorRef?.get()?.onPasswordChangeSucceeded(newPassword)
        }

        override fun onError(responseCode: Int, errorMessage: String) {
            // The response code and message are discarded; any backend error appears as the
            // generic change failure.
            viewModel.navigatorRef?.get()?.showError(ChangePassError(R.string.change_password_failed, ChangePasswordErrorType.NETWORK_ERROR))
        }
    }
}
