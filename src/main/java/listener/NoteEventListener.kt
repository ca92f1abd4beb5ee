package listener

import app.account.VaultAccount

/**
 * Implementers also receive onAccountClick from ChangeListener, alongside these five account-row
 * actions.
 */
interface NoteEventListener: ChangeListener{
    fun onOpenInBrowser(item: VaultAccount)
    fun onCopyUsername(item: VaultAccount)
    fun onToggleFavorite(item: VaultAccount)
    fun onDeleteConfirmed(item: VaultAccount)
    fun onCopyPassword(item: VaultAccount)

}
