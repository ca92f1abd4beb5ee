/*
 * Holds the display data for one row of the account and authenticator picker. The constructor is
 * private, so rows come only from the companion factories, which fill different fields for each
 * kind of row. Accounts and authenticators set an id, a domain for icon lookup and a subtitle,
 * while titles and headers set only text. noMatchingMessage serves as a row's subtitle and as a
 * header's secondary text, and isChecked is flipped by the adapter as the user selects rows.
 */
package ui.accounts

import app.account.VaultAccount
import app.authenticator.model.Authenticator2
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.authenticator.accToAuth.adapters.AccToAuthListItemType
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.DomainUtils
import com.brarilia.passwordmanager.utils.IconUtils

class AccToAuthModel private constructor() {
    /**
     * Settable only from inside this class, so the factories fix the type at creation.
     */
    var itemType = AccToAuthListItemType.NONE
        private set
    var title = ""

    /**
     * The "No matching account" message.
     */
    var noMatchingMessage = ""

    var domain = ""
        set(domain) {
            field = domain
        }

    /**
     * Non-empty codes are passed through AppUtils.insertSpaceEvery with 3 before storing; an empty
     * code stays empty.
     */
    var formattedCode = ""
        set(value) {
            field = if (value.isNotEmpty()) {
                AppUtils.insertSpaceEvery(value, 3)
            } else {
                ""
            }
        }

    var isShowNoMatching = false

    /**
     * Identifies which item is checked in the list.
     */
    var isChecked = false

    var accountId = ""

    /**
     * Shows the "No matching account" message.
     */
    fun showNoMatchingMessage(noMatchingAccountMessage: String) {
        noMatchingMessage = noMatchingAccountMessage
        isShowNoMatching = true
    }


    companion object factory {
        /**
         * Create AccToAuthModel for normal items of the list
         */
        fun fromAccount(
            accToAuthItemType: AccToAuthListItemType,
            account: VaultAccount
        ): AccToAuthModel {
            return AccToAuthModel().apply {
                itemType = accToAuthItemType
                title = account.key
                noMatchingMessage = account.secondaryKey
                accountId = account.accountId
                // Accounts without a domain fall back to their label as it is; otherwise only the
                // result of DomainUtils.getTld is kept.
                domain = when (account.domain.isNullOrEmpty()) {
                    true -> account.label
                    false -> DomainUtils.getTld(account.domain)
                }
            }

        }

        /**
         * Create AccToAuthModel for Authenticator items of the list
         */
        fun fromAuthenticator(
            accToAuthItemType: AccToAuthListItemType,
            authenticator: Authenticator2,
            account: VaultAccount?
        ): AccToAuthModel {
            return AccToAuthModel().apply {
                itemType = accToAuthItemType
                title = authenticator.service
                noMatchingMessage = authenticator.username
                // The code is generated once, when the model is built.
                formattedCode = authenticator.generateCode()
                accountId = account?.accountId.orEmpty()

                // First use the domain or label of the existing account for this authenticator,
                // otherwise look for a domain from the saved domain list
                val accountDomain = if (!account?.domain.isNullOrEmpty()) account?.domain else account?.label
                domain = if (accountDomain.isNullOrEmpty()) {
                    IconUtils.matchSavedDomain(
                        PManagerApplication.instance,
                        authenticator.service
                    )
                } else {
                    accountDomain
                }
            }

        }

        /**
         * Create AccToAuthModel for the title items of the list.
         */
        fun fromTitle(
            accToAuthItemType: AccToAuthListItemType,
            title: String
        ): AccToAuthModel {

            return AccToAuthModel().apply {
                this.title = title
                itemType = accToAuthItemType
            }

        }

        fun fromHeader(
            accToAuthItemType: AccToAuthListItemType,
            header: String,
            subHeader: String,
        ): AccToAuthModel {

            return AccToAuthModel().apply {
                itemType = accToAuthItemType
                title = header
                noMatchingMessage = subHeader
            }

        }
    }

}
