/*
 * Dashboard showing how many accounts, notes and cards exist, with three tappable cards that ask
 * the host to open the matching list. The three LiveData fields are read from the session
 * component when the fragment object is built. onViewCreated wires the click listeners and
 * observes each LiveData with the view lifecycle owner. Each emission rewrites one count TextView
 * with the map size, and observation stops when the view is destroyed, so a recreated view
 * subscribes again.
 */
package com.brarilia.passwordmanager.fragments

import app.account.VaultAccount
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.card.CardRecord
import com.brarilia.passwordmanager.R
import app.di.AppComponentHolder
import note.Note2

class DashboardFragment : BaseTitledFragment() {

    companion object {
        fun newInstance(): DashboardFragment = DashboardFragment()
    }

    private fun onAccountsClick(view: View) {
        activityCallback?.showAccountsList()
    }

    private fun onNotesClick(view: View) {
        activityCallback?.showNotesList()
    }

    private fun onWalletClick(view: View) {
        activityCallback?.showCardsList()
    }

    override val shouldShowBackButton: Boolean = true
    override var titleRes: Int = 2131887465

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = layoutInflater.inflate(2131558577, parent, false)

    /**
     * These initializers run at construction, before onAttach, so the session component is reached
     * as soon as newInstance is called.
     */
    val accountsLiveData: LiveData<HashMap<String, VaultAccount>> =
        AppComponentHolder.getSessionComponent().accountsDataRepo.accounts
    val notesLiveData: MutableLiveData<HashMap<String, Note2>> =
        AppComponentHolder.getSessionComponent().notesDataRepo.records
    val cardsLiveData: MutableLiveData<HashMap<String?, CardRecord?>?> =
        AppComponentHolder.getSessionComponent().walletDataRepo.getRecords()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<View>(R.id.accountsCard).setOnClickListener { onAccountsClick(it) }
        requireView().findViewById<View>(R.id.notesCard).setOnClickListener { onNotesClick(it) }
        requireView().findViewById<View>(R.id.walletCard).setOnClickListener { onWalletClick(it) }

        // The current value is delivered again on each new view, so the counts are filled without
        // waiting for a change.
        accountsLiveData.observe(viewLifecycleOwner) { updateAccountsCount(it) }
        notesLiveData.observe(viewLifecycleOwner) { updateNotesCount(it) }
        // A null cards map leaves the previous count on screen, while an empty map shows 0.
        cardsLiveData.observe(viewLifecycleOwner) { it?.let { updateCardsCount(it) } }
    }

    /**
     * Example: a map holding three accounts sets the text to "3".
     */
    private fun updateAccountsCount(map: HashMap<String, VaultAccount>) {
        (requireView().findViewById<View>(R.id.accountsCount) as TextView).text = map.size.toString()
    }

    private fun updateNotesCount(map: HashMap<String, Note2>) {
        (requireView().findViewById<View>(R.id.notesCount) as TextView).text = map.size.toString()
    }

    private fun updateCardsCount(map: HashMap<String?, CardRecord?>) {
        (requireView().findViewById<View>(R.id.cardsCount) as TextView).text = map.size.toString()
    }

}
