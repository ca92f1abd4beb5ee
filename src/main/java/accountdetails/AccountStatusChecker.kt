package accountdetails

import android.content.Context
import android.graphics.Color
import app.account.VaultAccount
import com.brarilia.passwordmanager.utils.IconUtils

/**
 * Colours the host's toolbar after the account's domain: the domain colour as background, with
 * white or black on top depending on how dark it is.
 */
class AccountStatusChecker(
    private val context: Context,
    private val account: VaultAccount,
    private val host: AccountActionsHost
) {
    fun start() {
        val color = IconUtils.pickColorForDomain(context, account.domain)
        host.setToolbarBackground(color)
        host.setToolbarColors(if (IconUtils.isDarkColor(color)) Color.WHITE else Color.BLACK)
    }
}
