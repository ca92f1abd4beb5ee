/*
 * Holds the state of one account on the edit screen. editedAccount is the working object, and
 * originalAccount is a separate VaultAccount built from it at load and at save. Comparing the two
 * drives isDirty, the per-field change checks and history recording. The selected authenticator is
 * kept as a new Authenticator2; for new accounts it is only written into the account by
 * saveAccount. A null constructor argument leaves both accounts as empty VaultAccount instances.
 */
package accountviewmodel

import app.account.Credential
import app.account.VaultAccount
import accountdomain.accountDomain
import accountdomain.matchesAuth
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.authenticator.model.Authenticator2
import app.breach.api.AccountBreachInfo
import app.breach.api.RecordInfo
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.notes.files.UploadFilesViewModel
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.IconUtils
import app.di.AppComponentHolder
import app.rateme.RateMeManager

class AccountEditViewModel( account: VaultAccount?) : UploadFilesViewModel() {

    /**
     * Follows whichever account is currently loaded into editedAccount.
     */
    override val screenName: String get() = editedAccount.key

    private val authenticatorsRepo = AppComponentHolder.getSessionComponent().authenticatorsDataRepo

    private val accountHistoryRepo = AppComponentHolder.getSessionComponent().accountHistoryDataRepo

    private val accountsRepo = AppComponentHolder.getSessionComponent().accountsDataRepo
    private val accountsLiveData = accountsRepo.accounts
    private var authenticatorsLiveData = authenticatorsRepo.recordsLiveData

    /**
     * Decides whether the authenticator id is written on selection or on save, and it is the value
     * passed to setPushed.
     */
    private var newAccount = false

    var originalAccount = VaultAccount()
        private set

    /**
     * loadAccount stores the caller's object itself here, so edits change that instance directly.
     */
    var editedAccount = VaultAccount()
        private set

    private var deleted = false
    private var selectedAuthenticator: Authenticator2? = null

    /**
     * Defaults come from colour resources; the setters replace them for the current screen.
     */
    private var primaryColor = IconUtils.getColorById(PManagerApplication.instance,
            R.color.edit_top_color)

    private var secondaryColor = IconUtils.getColorById(PManagerApplication.instance,
            R.color.dark_blue_background)

    init {
        account?.let { loadAccount(it) }
    }

    /**
     * Order matters: the baseline is built from the edited account before the authenticator
     * lookup, which uses the edited account's id.
     */
    fun loadAccount(value: VaultAccount) {
        editedAccount = value
        originalAccount = VaultAccount(value)
        loadSelectedAuthenticator()
    }

    /**
     * Drops pending edits: the edited account goes back to a copy of the baseline.
     */
    fun clearEdits() {
        loadAccount(VaultAccount(originalAccount))
    }

    fun isNewAccount(): Boolean {
        return newAccount
    }

    fun setNewAccount(value: Boolean){
        newAccount = value
    }

    /**
     * Depends on VaultAccount equality, so any field that equality compares counts as an edit.
     */
    fun isDirty(): Boolean {
        return originalAccount != editedAccount
    }

    fun isDeleted(): Boolean {
        return deleted
    }

    fun isPasswordChanged(): Boolean {
        return editedAccount.password != originalAccount.password
    }

    fun isUsernameChanged(): Boolean {
        return editedAccount.username != originalAccount.username
    }

    fun isEmailChanged(): Boolean {
        return editedAccount.email != originalAccount.email
    }

    fun selectAuthenticator(authenticator: Authenticator2?) {
        // Clearing the selection leaves editedAccount.authenticatorId as it was.
        if (authenticator == null) {
            selectedAuthenticator = null
            return
        }

        selectedAuthenticator = Authenticator2(authenticator)
        // For an existing account the id is written at once, which can make isDirty true.
        if (!newAccount) {
            editedAccount.authenticatorId = authenticator.recordId
        }
    }

    private fun loadSelectedAuthenticator() {
        selectedAuthenticator = authenticatorsRepo.getAuthenticatorForAccount(editedAccount.accountId)?.
            let { Authenticator2(it) }
    }

    /**
     * True if any of the three flag fields differs, whatever else changed.
     */
    fun didFlagsChange(): Boolean {
        return originalAccount.lastUsedTime != editedAccount.lastUsedTime ||
                originalAccount.tagNames != editedAccount.tagNames ||
                originalAccount.isFavorite != editedAccount.isFavorite
    }

    /**
     * Returns true if the accounts differ only in last used time, tag names
     * or favorite state.
     */
    fun didOnlyFlagsChange(): Boolean {
        // Worked example: only favorite flips from false to true, so the rebuilt baseline equals
        // editedAccount and the method returns true. If the password changed as well, the equality
        // fails and it returns false.
        val originalWithEditedFlags = VaultAccount(originalAccount)
        originalWithEditedFlags.lastUsedTime = editedAccount.lastUsedTime
        originalWithEditedFlags.setTags(editedAccount.tagNames)
        originalWithEditedFlags.isFavorite = editedAccount.isFavorite

        // False when nothing differs at all, since didFlagsChange() must hold as well.
        return didFlagsChange() && originalWithEditedFlags == editedAccount
    }

    /**
     * A new account gets the selected authenticator linked only when it is saved.
     */
    fun saveAccount() {
        if (newAccount) {
            selectedAuthenticator?.let {
                editedAccount.authenticatorId = it.recordId
            }
        }

        editedAccount.setPushed(newAccount)
        accountsRepo.save(editedAccount)

        // Rebuilding the baseline from the saved account makes isDirty false, and the field checks
        // report no changes afterwards.
        originalAccount = VaultAccount(editedAccount)
        RateMeManager.incrementDelightfulActions()
    }

    fun deleteAccount() {
        accountsRepo.deleteById(editedAccount.accountId)
        // Set only after deleteById returns; an exception leaves it false.
        deleted = true
    }

    /**
     * Returns true if an authenticator matching the account is not linked to any account.
     */
    fun hasUnlinkedMatchingAuthenticators(account: VaultAccount): Boolean {
        // Returns false when the account has no domain.
        val hostLabel = account.accountDomain ?: return false
        var duplicates = false
        // A null record collection leaves the result false.
        authenticatorsRepo.recordValues?.let { collection ->
            val authWithEmail = collection.filter {
                    authenticator -> account.matchesAuth(authenticator, hostLabel) }
            // Compares the matching authenticators with those already linked to some account. For
            // example, 3 match but only 2 are found by findAccountByAuthenticatorId, so 3 > 2 and
            // the result is true.
            if (authWithEmail.size > authWithEmail.count {
                        accountsRepo.findAccountByAuthenticatorId(it.recordId) != null }) {
                duplicates = true
            }
        }

        return duplicates
    }

    /**
     * Each call creates a new mapped LiveData. Entries are filtered by the accountId of
     * editedAccount at the time each value is mapped, and the result is null when the repository
     * map is null.
     */
    fun getAccountHistory(): LiveData<List<Credential>?> {
        return Transformations.map(accountHistoryRepo.records) { accountHistory ->
            accountHistory?.values?.filter { it.aid == editedAccount.accountId }
        }
    }

    /**
     * Must run before saveAccount, because saving resets the baseline and then no field change is
     * detected.
     */
    fun recordHistory() {
        if (isPasswordChanged() || isEmailChanged() || isUsernameChanged()) {
            accountHistoryRepo.saveRecord(
                    Credential(originalAccount.password,
                            originalAccount.username,
                            originalAccount.email,
                            originalAccount.accountId), false)
        }
    }

    fun getAuthenticatorById(authenticatorId: String): Authenticator2? {
        return authenticatorsRepo.getById(authenticatorId)
    }

    fun getAuthenticatorsLiveData(): MutableLiveData<HashMap<String, Authenticator2>> {
        return authenticatorsLiveData
    }

    fun getAccountById(accountId: String): VaultAccount? {
        return accountsRepo.getAccountById(accountId)
    }

    fun getAccountsLiveData(): LiveData<HashMap<String, VaultAccount>> {
        return accountsLiveData
    }

    override fun onUploadFinished(parentEntity: RecordInfo) {
        editedAccount.modifiedAt = DateHelper.currentTimestampGmt()

        // For an existing account, it is the baseline that is stamped and saved, not the edited
        // account, so pending edits are not stored. A new account only gets its edited timestamp
        // updated.
        if (!newAccount) {
            originalAccount.modifiedAt = DateHelper.currentTimestampGmt()
            accountsRepo.save(originalAccount)
        }
    }

    public var strength: Float? = null

    /** HSL lightness of the icon colour the details screen picked; null until one is picked. */
    var lightness: Float? = null

    fun getSelectedAuthenticator(): Authenticator2? = selectedAuthenticator

    fun setPrimaryColor(color: Int) {
        primaryColor = color
    }

    fun getPrimaryColor(): Int = primaryColor

    public fun getSecondaryColor(): Int = secondaryColor

    fun setSecondaryColor(color: Int) {
        secondaryColor = color
    }

    /**
     * Breach tracking reads editedAccount, so it sees unsaved edits.
     */
    override val trackingSource: AccountBreachInfo get() = editedAccount
}
