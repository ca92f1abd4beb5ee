/*
 * Declares the per-session graph of data repositories, licensing and file storage.
 * AppComponentHolder caches one instance from the app component. Its clearSessionComponent posts
 * ClearDataEvent and tears this graph down before dropping it.
 */
package app.di

import com.brarilia.passwordmanager.data.dataRepos.AccountHistoryDataRepo
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo
import com.brarilia.passwordmanager.data.dataRepos.AuthenticatorsDataRepo
import com.brarilia.passwordmanager.data.dataRepos.BdCoroutineScope
import com.brarilia.passwordmanager.data.dataRepos.FilesDataRepo
import com.brarilia.passwordmanager.data.dataRepos.NotesDataRepo
import com.brarilia.passwordmanager.data.dataRepos.PasswordBreachesDataRepo
import com.brarilia.passwordmanager.data.dataRepos.TagsDataRepo
import com.brarilia.passwordmanager.data.dataRepos.UnknownBreachDataRepo
import com.brarilia.passwordmanager.data.dataRepos.WalletDataRepo
import com.brarilia.passwordmanager.data.filemanager.FileRepository
import com.brarilia.passwordmanager.licensing.LicensingRepo

interface SessionComponent {

    /**
     * clearSessionComponent calls cancel() on this object when the session ends.
     */
    val sessionDataRepo: BdCoroutineScope
    val tagsDataRepo: TagsDataRepo
    val accountsDataRepo: AccountsDataRepo
    val notesDataRepo: NotesDataRepo
    val walletDataRepo: WalletDataRepo
    val filesDataRepo: FilesDataRepo
    val authenticatorsDataRepo: AuthenticatorsDataRepo
    val unknownBreachDataRepo: UnknownBreachDataRepo
    val accountHistoryDataRepo: AccountHistoryDataRepo
    val passwordBreachesDataRepo: PasswordBreachesDataRepo
    val licensingRepo: LicensingRepo
    /**
     * clearSessionComponent calls close() on this repository before the cached session is dropped.
     */
    val fileRepository: FileRepository
}
