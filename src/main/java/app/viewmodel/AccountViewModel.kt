/*
 * Drives a password change for one vault account. The draft, either generated or restored, is kept
 * in decryptedPassword. savePassword parks it encrypted in preferences, and saveNewPassword
 * commits it: the old credentials are archived, the account is updated and the parked draft is
 * cleared. On construction, a parked draft takes precedence and also decides which account is
 * edited. The listener receives save, confirm and skip events, and trackSecurityStatus compares
 * the draft with the parked copy.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.account.Credential
import app.account.VaultAccount
import app.di.AppComponentHolder
import app.password.PasswordGenerator
import app.securitystatus.AccountSecurityRecord
import app.securitystatus.AccountSecurityStatus
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.database.room.entities.EncryptedModelWrapper
import com.brarilia.passwordmanager.securityStatus.tracking.SecurityStatusTracking
import com.brarilia.passwordmanager.utils.DateHelper
import com.google.gson.Gson

class AccountViewModel(accountId: String, val toolbarColor: Int) : ViewModel() {
    private val accountsRepo: AccountsDataRepo = AppComponentHolder.sessionComponent.accountsDataRepo
    private val gson: Gson = AppComponentHolder.appComponent.gson
    var account: VaultAccount
        private set
    /**
     * Starts as a generated password and is replaced by the decrypted pending draft when one
     * exists.
     */
    var decryptedPassword: String
    var listener: PasswordEditListener? = null
    var securityStatusCategory: String
    /**
     * Null until savePassword runs or a pending draft is restored; saveNewPassword resets it to
     * null.
     */
    private var savedPassword: String?
    val accountsLiveData: LiveData<Map<String, AccountSecurityStatus>>
        get() = AppComponentHolder.loginComponent.getAccountIssues().accounts

    interface PasswordEditListener {
        fun confirmPasswordChanged()

        fun onPasswordSaved(password: String)

        fun onPasswordSkipped()
    }

    /**
     * True only when the draft equals the parked copy. With nothing parked, savedPassword is null
     * and the non-null draft never matches, so the result is false.
     */
    val isPasswordChanged: Boolean
        get() = decryptedPassword == savedPassword

    init {
        // The non-null assertion throws if the generator returns null.
        decryptedPassword = PasswordGenerator.generate()!!
        securityStatusCategory = ""
        savedPassword = null
        // A non-null record is the draft that savePassword stored in preferences.
        val pendingRecord: AccountSecurityRecord? =
            AccountSecurityRecord.fromJson(
                gson,
                AppPreferences.getStoreChangePassword(PManagerApplication.instance)
            )
        var vaultAccount: VaultAccount? = null
        if (pendingRecord != null) {
            val keyPair = VaultHelper.getKeyPair()
            // Decrypted with the vault key pair; a null result aborts construction with an
            // exception.
            val decrypted: String? = EncryptedModelWrapper(pendingRecord).decryptValue(
                keyPair.first,
                keyPair.second
            )
            if (decrypted != null) {
                decryptedPassword = decrypted
                savedPassword = decrypted
                securityStatusCategory = pendingRecord.securityStatusCategory
                // If the pending record's guid no longer resolves, vaultAccount stays null and the
                // requested accountId is used instead.
                vaultAccount = accountsRepo.getAccountById(pendingRecord.guid)
            } else {
                throw IllegalStateException("Can't decrypt password")
            }
        }
        // the account of a pending password change wins over the requested one
        account = vaultAccount
            ?: accountsRepo.getAccountById(accountId)
            ?: throw RuntimeException("Could not find account by id")
    }

    /**
     * Stores the draft encrypted in preferences, where it stays until saveNewPassword clears it.
     * savedPassword then matches the draft.
     */
    fun savePassword() {
        val keyPair = VaultHelper.getKeyPair()
        val securityStatusRecord = AccountSecurityRecord(account.accountId, securityStatusCategory)
        val result: AccountSecurityRecord =
            EncryptedModelWrapper(securityStatusRecord).encryptModel(
                keyPair.first,
                keyPair.second,
                decryptedPassword
            )
        val json: String = gson.toJson(result)
        AppPreferences.setStoreChangePassword(PManagerApplication.instance, json)
        savedPassword = decryptedPassword
    }

    fun saveNewPassword() {
        // Runs before the password is overwritten, so the history entry holds the previous
        // credentials.
        saveAccountHistory(
            account.password,
            account.username,
            account.email,
            account.accountId
        )
        // Once cleared, a newly built view model no longer restores this draft.
        AppPreferences.setStoreChangePassword(PManagerApplication.instance, null)
        SecurityStatusTracking.trackCredentialsEdited(account.domain, securityStatusCategory)
        account.password = decryptedPassword
        account.updateFlag(true)
        // A single timestamp is written to modifiedAt and the password's field timestamp so they agree.
        val modifiedAt = DateHelper.currentTimestampGmt()
        account.modifiedAt = modifiedAt
        account.timestamps.password = modifiedAt
        saveAccount()
        // With savedPassword reset to null, isPasswordChanged becomes false for the committed
        // draft.
        savedPassword = null
        listener?.onPasswordSaved(decryptedPassword)
    }

    fun saveAccountHistory(password: String, username: String, email: String, accountId: String): Unit {
        AppComponentHolder.sessionComponent.accountHistoryDataRepo.saveRecord(Credential(password, username, email, accountId), false)
    }

    /**
     * The changed event is always tracked. On a match only confirmPasswordChanged fires. Otherwise
     * an error is tracked and onPasswordSkipped fires. Without a listener only tracking happens.
     */
    fun trackSecurityStatus() {
        SecurityStatusTracking.trackChangePasswordChanged(account.domain, securityStatusCategory)
        if (isPasswordChanged) {
            if (listener != null) {
                listener!!.confirmPasswordChanged()
                return
            }
            return
        }
        SecurityStatusTracking.trackChangePasswordError(account.domain, securityStatusCategory)
        if (listener != null) {
            listener!!.onPasswordSkipped()
        }
    }

    private fun saveAccount() {
        accountsRepo.save(account)
    }
}
