/*
 * Builds the pick list for linking a vault account to an authenticator, in either direction, and
 * saves the chosen link. The two display methods work on a background thread, split entries into
 * matching and other groups, and post one flat list to itemsLiveData. They also store
 * editedElementId, which removeAssociation and assignTo read later, so a display call must come
 * first for a link to be saved. A link lives only in the account's authenticatorId field.
 * isAuthList, set by the caller, tells which side editedElementId is on.
 */
package com.brarilia.passwordmanager.authenticator.accToAuth.viewModels

import accountdomain.accountDomain
import accountdomain.getHostLabel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.account.VaultAccount
import app.assignee.AssigneeListener
import app.authenticator.model.Authenticator
import app.di.AppComponentHolder
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authenticator.accToAuth.adapters.AccToAuthListItemType
import com.brarilia.passwordmanager.utils.IconUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ui.accounts.AccToAuthModel

class AccountsToAuthViewModel : ViewModel() {

    /**
     * Id of the account or authenticator whose link is being edited, set by the last display call;
     * it may be null when that call got a null id.
     */
    private var editedElementId: String? = null
    private val accountsRepo = AppComponentHolder.getSessionComponent().accountsDataRepo
    private val accountsLiveData = accountsRepo.accounts
    private val authenticatorsRepo = AppComponentHolder.getSessionComponent().authenticatorsDataRepo
    /**
     * The reference is taken once, when the view model is created, and displayAuthenticatorsList
     * iterates it.
     */
    private val authenticators: Collection<Authenticator>? = authenticatorsRepo.recordValues


    val itemsLiveData = MutableLiveData<List<AccToAuthModel>>()
    var highlightColor: Int = IconUtils.getColorById(PManagerApplication.instance, R.color.colorPrimary)
    var listener : AssigneeListener? = null
    /**
     * True when the list offers authenticators for an account; it fixes the argument order passed
     * to updateAssociation.
     */
    var isAuthList: Boolean = false

    /**
     * Orders by title only; compareValues puts a null title before any non-null one.
     */
    class MatchSortComparator : Comparator<AccToAuthModel> {
        override fun compare(lhs: AccToAuthModel, rhs: AccToAuthModel): Int {
            return compareValues(lhs.title, rhs.title)
        }
    }

    class OtherSortComparator : Comparator<AccToAuthModel> {
        override fun compare(lhs: AccToAuthModel, rhs: AccToAuthModel): Int {
            return compareValues(lhs.title, rhs.title)
        }
    }

    /**
     * && binds tighter than ||, so the listener is asked to decide only when the picked assignee
     * is already linked to something on the other side; otherwise the link is written at once.
     */
    fun selectAssignee(assigneeId: String) {
        if (isAuthList && hasAccount(assigneeId) || !isAuthList && hasAuthenticator(assigneeId)) {
            listener?.onAssigneeUpdated(assigneeId, isAuthList)
        } else {
            assignTo(assigneeId)
        }
    }

    /**
     * Keeps one account per authenticator: the account currently holding this authenticator is
     * cleared unless it is the target account. Example: authenticator X is on account A and the
     * call is (B, X): A's authenticatorId becomes "" and is saved, then B's becomes X and is
     * saved. With an empty accountId only the clearing step runs.
     */
    private fun updateAssociation(accountId: String, authenticatorId: String) {
        // remove current association
        val authenticator = authenticatorsRepo.getById(authenticatorId)
        val oldMapping: VaultAccount? = authenticator?.let { accountsRepo.findAccountByAuthenticatorId(it.recordId) }
        if (accountId != oldMapping?.accountId) {
            oldMapping?.let {
                it.authenticatorId = ""
                accountsRepo.save(it)
            }
        }
        // set new association. Might result into nothing, in the "None" case
        if (accountId.isNotEmpty()) {
            accountsRepo.getAccountById(accountId)?.let {
                it.authenticatorId = authenticatorId
                accountsRepo.save(it)
            }
        }
    }

    /**
     * Produces, in order: none row (if given), header, matching items, second header, others. The
     * checked item is taken out of its group, the group is sorted, and the item is put back first,
     * so it stays at the top whatever its title. A checked item found in neither list goes first
     * among the others.
     */
    private fun buildListItems(noneItem: AccToAuthModel?, titleItem: AccToAuthModel, matching: MutableList<AccToAuthModel>,
                       othersTitle: AccToAuthModel, others: MutableList<AccToAuthModel>, checked: AccToAuthModel?) : List<AccToAuthModel>
    {
        val res : ArrayList<AccToAuthModel> = ArrayList()
        noneItem?.let {
            res.add(it)
        }
        res.add(titleItem)

        val toUpdate = checked?.let {
            if (matching.contains(it))
                matching
            else
                others
        }
        toUpdate?.remove(checked)

        if (matching.size > 1) {
            matching.sortWith(MatchSortComparator())
        }
        if (others.size > 1) {
            others.sortWith(OtherSortComparator())
        }
        if (checked != null && toUpdate != null) {
            toUpdate.add(0, checked)
        }
        res.addAll(matching)
        res.add(othersTitle)
        res.addAll(others)
        return res
    }

    fun removeAssociation() {
        // On the authenticator list editedElementId is an account, so passing "" as its
        // authenticator unlinks it. On the account list it is an authenticator, and an empty
        // account id leaves only the clearing of its current account.
        editedElementId?.let {
            if (isAuthList) {
                updateAssociation(it, "")
            } else {
                updateAssociation("", it)
            }
        }
    }

    /**
     * The account already holding authenticatorId replaces the accountId argument as the
     * preselected one. It is built as a checked MATCHING item. At most one further account can
     * become the match, and only when nothing was preselected.
     */
    fun displayAccountsList(authenticatorId: String?, username: String, service: String, accountId: String?) {
        val context = PManagerApplication.instance
        var username: String = username
        var service: String = service
        var associatedAccountId: String = accountId ?: ""
        this.editedElementId = authenticatorId

        doAsync {
            val noneItem = createNoneItem(false)
            val titleItem = createHeaderItem(false, service)
            val othersTitle = createOtherItem(false)
            if (authenticatorId != null) {
                accountsRepo.findAccountByAuthenticatorId(authenticatorId)?.let {
                    associatedAccountId = it.accountId
                }
            }

            // Read off the main thread. When no value is present yet, displayedValues is null and
            // a null list is posted.
            val accounts = accountsLiveData.value

            val displayedValues: List<AccToAuthModel>? =  accounts?.let { accounts ->

                val newMatching = mutableListOf<AccToAuthModel>()
                val newOthers = mutableListOf<AccToAuthModel>()
                // The accounts map is keyed by account id; an id not in the map leaves checked
                // null.
                var checked = associatedAccountId.takeIf { it.isNotEmpty() }?.let { accounts[it] }?.let {
                    AccToAuthModel.factory.fromAccount(AccToAuthListItemType.MATCHING, it).also {
                        it.isChecked = true
                    }
                }
                accounts.values.forEach { acc ->
                    if (checked == null || acc.accountId != associatedAccountId) {
                        val domain = acc.domain
                        // Match rule: the domain contains the service or its host label, ignoring
                        // case, and the username is exactly equal. Example: domain "github.com"
                        // and service "github" match when usernames are identical. Because checked
                        // is set on the first match, newMatching holds at most one item.
                        if (checked == null && (domain.contains(
                                service,
                                true
                            ) || domain.contains(service.getHostLabel() ?: service, true)) && acc.username == username
                        ) {
                            checked = AccToAuthModel.factory.fromAccount(AccToAuthListItemType.MATCHING, acc)
                            newMatching.add(checked!!) // might become the "checked" one
                        } else {
                            newOthers.add(AccToAuthModel.factory.fromAccount(AccToAuthListItemType.OTHERS, acc))
                        }
                    }
                }
                // The none row is checked only when no existing link was found.
                if (associatedAccountId.isEmpty()) {
                    noneItem?.isChecked = true
                }
                // With nothing matching, the header carries a message built from the username and
                // service instead.
                if (newMatching.isEmpty()) {
                    val subtitleTxt = context.getString(R.string.msg_login_list_subtitle, username, service)
                    titleItem.showNoMatchingMessage(subtitleTxt)
                }
                buildListItems(noneItem, titleItem, newMatching, othersTitle, newOthers, checked)
            }

            uiThread {
                // Empties the currently held list in place, when it is mutable, before the new
                // list is posted.
                val list = itemsLiveData.value as? MutableList<AccToAuthModel>
                list?.clear()
                itemsLiveData.postValue(displayedValues)
            }
        }
    }

    /**
     * Here the matching test is looser than in displayAccountsList: every authenticator whose
     * service and username fit the account goes into the matching group, not just the first.
     */
    fun displayAuthenticatorsList(accountId: String?, username: String, domain: String, authenticatorId: String?) {
        val context = PManagerApplication.instance
        var username: String = username
        // The service starts as the host label of the given domain. It falls back to the account's
        // domain or label only when that label is null.
        var service: String = domain.getHostLabel() ?: ""
        var associatedAuthenticatorId: String = authenticatorId ?: ""
        this.editedElementId = accountId

        doAsync {
            val titleItem = createHeaderItem(true, domain)
            val noneItem = createNoneItem(true)
            val othersTitle = createOtherItem(true)
            if (!accountId.isNullOrEmpty()) {
                val account = accountsRepo.getAccountById(accountId)
                if (username.isEmpty())
                    username = account?.username ?: ""
                if (service.isEmpty())
                    service = account.accountDomain ?: account?.label ?: ""

                // the otp assigned to it
                authenticatorsRepo.getAuthenticatorForAccount(accountId)?.let {
                    // The repository's link overrides the authenticatorId argument.
                    associatedAuthenticatorId = it.key
                }
            }

            var checked: AccToAuthModel? = null
            val newMatching = mutableListOf<AccToAuthModel>()
            val newOthers = mutableListOf<AccToAuthModel>()

            // Each authenticator becomes a MATCHING-typed item whichever group it lands in. The
            // lookup attaches the account that holds it, if any.
            this@AccountsToAuthViewModel.authenticators?.forEach { otp ->
                val account = accountsRepo.findAccountByAuthenticatorId(otp.key)
                val item = AccToAuthModel.factory.fromAuthenticator(AccToAuthListItemType.MATCHING, otp, account)
                if (associatedAuthenticatorId == otp.key) {
                    checked = item
                    item.isChecked = true
                }
                // Containment runs from the account's values toward the authenticator's, ignoring
                // case. Since any string contains "", an authenticator with an empty service and
                // username always counts as matching.
                if ((!service.contains(otp.service, true) && !service.contains(otp.service.getHostLabel() ?: otp.service,true)) || !username.contains(otp.username, true)) {
                    newOthers.add(item)
                } else {
                    newMatching.add(item)
                }
            }
            if (associatedAuthenticatorId.isEmpty()) {
                noneItem?.isChecked = true
            }
            if (newMatching.isEmpty()) {
                val subtitleTxt = context.getString(R.string.msg_account_list_subtitle, username, domain)
                titleItem.showNoMatchingMessage(subtitleTxt)
            }
            val displayedValues =  buildListItems(noneItem, titleItem, newMatching, othersTitle, newOthers, checked)

            uiThread {
                val list = itemsLiveData.value as? MutableList<AccToAuthModel>
                list?.clear()
                itemsLiveData.postValue(displayedValues)
            }
        }
    }

    private fun createHeaderItem(isAuthList : Boolean, elementLabel: String) : AccToAuthModel {
        val context = PManagerApplication.instance
        val title = if (isAuthList)
            context.getString(R.string.msg_account_list_title, elementLabel)
        else
            context.getString(R.string.msg_login_list_title, elementLabel)
        return AccToAuthModel.factory.fromTitle(AccToAuthListItemType.HEADER, title)
    }

    private fun createNoneItem(isAuthList: Boolean) : AccToAuthModel {
        val context = PManagerApplication.instance
        // Label of the none row differs by list direction; its title is the shared "none" string.
        val itemTitle = if (isAuthList) context.getString(R.string.menu_no_account) else context.getString(R.string.do_not_link_password)
        return AccToAuthModel.factory.fromHeader(AccToAuthListItemType.NONE, context.getString(R.string.none), itemTitle)
    }

    /**
     * Also typed HEADER, so it renders like the top title.
     */
    private fun createOtherItem(isAuthList : Boolean) : AccToAuthModel {
        val context = PManagerApplication.instance
        val othersTitleId = if (isAuthList)
            R.string.msg_other_accounts else R.string.other_pass
        return AccToAuthModel.factory.fromTitle(AccToAuthListItemType.HEADER, context.getString(othersTitleId))
    }

    private fun hasAuthenticator(accountId: String): Boolean {
        return authenticatorsRepo.getAuthenticatorForAccount(accountId) != null
    }

    private fun hasAccount(otpId: String) : Boolean {
        return accountsRepo.findAccountByAuthenticatorId(otpId) != null
    }

    /**
     * Writes the link only when an element is being edited. With editedElementId null, the pick is
     * just reported and nothing is saved.
     */
    fun assignTo(assigneeId: String) {
        editedElementId?.let { id ->
            if (isAuthList) {
                updateAssociation(id, assigneeId)
            } else {
                updateAssociation(assigneeId, id)
            }
            listener?.onAssigneeAdded(assigneeId)
        } ?: listener?.onAssigneePicked(assigneeId) // no element being edited, or no listener to report the addition
    }
}
