package accountdetails

import com.brarilia.passwordmanager.securityStatus.fragments.SecurityStatusAccountDetailsFragment

/**
 * A screen that shows one account's security details: it takes the toolbar colours and carries
 * out the actions offered by the details fragment.
 */
interface AccountActionsHost : SecurityStatusAccountDetailsFragment.BreachActionListener {
    fun setToolbarColors(color: Int)
    fun setToolbarBackground(color: Int)
    fun openEditAccount(domain: String, username: String)
    fun onRemoveAccount(domain: String, username: String)
    fun onChangePasswordClicked()

    // An unknown breached account offers removal; its second button adds it to the vault.
    override fun onOtherBreachAction(domain: String?, username: String?) = onRemoveAccount(domain ?: "", username ?: "")

    override fun onBreachedCredentialAction(website: String?, username: String?) = openEditAccount(website ?: "", username ?: "")

    // Every other warning is fixed by changing the password.
    override fun onChangePasswordAction() = onChangePasswordClicked()

    override fun onAucAction() = onChangePasswordClicked()
}
