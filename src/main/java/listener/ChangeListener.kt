package listener

import app.account.VaultAccount

/**
 * Single callback taking the tapped VaultAccount row; NoteEventListener adds the row's action
 * buttons on top.
 */
interface ChangeListener{
    fun onAccountClick(item: VaultAccount)
}
