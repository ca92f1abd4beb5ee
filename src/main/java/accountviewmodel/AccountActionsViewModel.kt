/*
 * Backs the list actions on vault accounts: deleting, toggling favorite, opening the account URL
 * and copying credentials. Each action writes through the session's accounts repository and raises
 * a change flag. setNavigator must be called before toggleFavorite or either navigator getter
 * runs. Afterwards the host calls reloadAccountsIfChanged to refresh account records only when an
 * action ran, and then resetDataChanged to start over.
 */
package accountviewmodel

import app.account.VaultAccount
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.ClipboardHelper
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.UrlLauncher
import app.di.AppComponentHolder
import app.rateme.RateMeManager

class AccountActionsViewModel : ViewModel() {

    /**
     * Lateinit, so reading it before setNavigator throws UninitializedPropertyAccessException.
     */
    private lateinit var navigatorListener: BaseNavigator

    /**
     * Resolved once at construction, so a session component must exist when this view model is
     * created.
     */
    private val accountsRepo = AppComponentHolder.getSessionComponent().accountsDataRepo

    /**
     * Captured once here; getAccountsLiveData always hands out this same instance.
     */
    private val accountsLiveData = accountsRepo.accounts

    private var lastMessage: String? = null

    /**
     * Set by the delete, favorite, open-URL and copy actions; reloadAccountsIfChanged reads it and
     * resetDataChanged clears it.
     */
    private var dataChanged : Boolean = false

    fun deleteAccount(account: VaultAccount) {
        accountsRepo.removeById(account.accountId, false)
        Tracking.trackCredentialsDeleted(account.domain)

        dataChanged = true
    }

    /**
     * Stamps modifiedAt, flips the flag, shows the message, then saves. The message starts with
     * the label, or with the domain when the label is null or empty. For example, an account
     * labelled "Bank" turning favorite shows "Bank" followed by the message_is_favorite text.
     */
    fun toggleFavorite(context: Context, account: VaultAccount) {
        account.modifiedAt = DateHelper.currentTimestampGmt()
        account.isFavorite = !account.isFavorite

        val messageAddition =
                if (account.isFavorite)
                    if (!TextUtils.isEmpty(account.label))
                        account.label + context.getString(R.string.message_is_favorite)
                    else
                        account.domain + context.getString(R.string.message_is_favorite)
                else
                    if (!TextUtils.isEmpty(account.label))
                        account.label + context.getString(R.string.message_not_favorite)
                    else
                        account.domain + context.getString(R.string.message_not_favorite)

        // Needs a navigator that is a MessageNavigator, or the cast in getAccountNavigator fails.
        getAccountNavigator().showMessage(messageAddition)

        accountsRepo.saveRecord(account, false)

        dataChanged = true
    }

    fun openAccountUrl(context: Context, account: VaultAccount) {
        // The last-used time is saved before the URL is launched, so it is recorded even if
        // launching fails.
        account.lastUsedTime = DateHelper.currentTimestampGmt()
        accountsRepo.saveRecord(account, false)

        dataChanged = true

        UrlLauncher.openUrl(context, UrlLauncher.getAccountUrl(account))
    }

    fun getAccountsLiveData() : LiveData<HashMap<String, VaultAccount>> {
        return accountsLiveData
    }

    /**
     * Throws ClassCastException if the navigator passed to setNavigator does not implement
     * MessageNavigator.
     */
    fun getAccountNavigator(): MessageNavigator = getNavigator() as MessageNavigator

    fun getNavigator(): BaseNavigator = navigatorListener

    fun resetDataChanged() {
        dataChanged = false
    }

    fun copyPassword(context: Context, account: VaultAccount) {
        account.lastUsedTime = DateHelper.currentTimestampGmt()

        ClipboardHelper.copyToClipboard(context, account.password, context.getString(R.string.password_copied))

        Tracking.trackCredentialsUsedBasic(Tracking.CredentialsUsedActions.COPY_PASSWORD,
                account.isFlagged, account.domain)
        accountsRepo.saveRecord(account, false)

        dataChanged = true

        // Only the password copy counts as a delightful action; the username copy does not.
        RateMeManager.incrementDelightfulActions()
    }

    /**
     * Uses save rather than saveRecord and leaves dataChanged untouched, so
     * reloadAccountsIfChanged does not react to it.
     */
    fun saveAccount(account: VaultAccount) {
        accountsRepo.save(account)
    }

    fun setLastMessage(message: String) {
        lastMessage = message
    }

    /**
     * Setup reference to navigator.
     */
    fun setNavigator(navigator : BaseNavigator) {
        navigatorListener = navigator
    }

    fun reloadAccounts() {
        VaultHelper.updateRepositories(RecordType.ACCOUNT)
    }

    /**
     * Does not clear the flag itself; resetDataChanged has to be called separately, or every later
     * call reloads again.
     */
    fun reloadAccountsIfChanged() {
        if (dataChanged)
            reloadAccounts()
    }

    fun copyUsername(context: Context, account: VaultAccount) {
        account.lastUsedTime = DateHelper.currentTimestampGmt()

        // Copies the email instead when the username is null or empty.
        ClipboardHelper.copyToClipboard(context,
                                        if(TextUtils.isEmpty(account.username))
                                            account.email
                                        else
                                            account.username,
                                        context.getString(R.string.username_copied))

        Tracking.trackCredentialsUsedBasic(Tracking.CredentialsUsedActions.COPY_USERNAME,
                account.isFlagged, account.domain)
        accountsRepo.saveRecord(account, false)

        dataChanged = true
    }
}
