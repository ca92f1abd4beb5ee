package listener

import app.account.VaultAccount

/**
 * Single callback taking the changed VaultAccount; NoteEventListener adds finer events on top.
 */
interface ChangeListener{
    fun onChanged(item: VaultAccount)
}
