/*
 * Shows the user's payment cards in a swipe-to-refresh list with search and tag filtering, and
 * passes card actions to the wallet view model. onViewCreated creates both view models, then
 * setupList builds the adapter and subscribes to card records, tags and vault items. The options
 * menu later wires its search view to that same adapter and reads the wallet view model, so both
 * must exist before the menu is created. Card records feed the adapter and the empty-state panel,
 * tag updates rebuild the filter options from the current records, and tags chosen in the filter
 * come back through onTagsChanged to the adapter.
 */
package com.brarilia.passwordmanager.wallet.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.authenticator.presenter.LifecycleCallbacks
import app.card.CardRecord
import app.cards.CardViewHolder.CardActionListener
import app.cards.CardsAdapter
import app.tags.Tag
import app.tags.TagsCallback
import app.vault2.VaultItem
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.models.fileModels.VaultFileEntities
import com.brarilia.passwordmanager.main.BaseMainFragment
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.setThrottledClickListener
import com.brarilia.passwordmanager.wallet.activities.CardDetailsActivity
import com.brarilia.passwordmanager.wallet.activities.NewCardActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import wallet.WalletViewModel
import recordfilter.RecordListViewModel

class WalletFragment : BaseMainFragment(), LifecycleCallbacks, TagsCallback,
    CardActionListener {

    private lateinit var walletViewModel: WalletViewModel
    private lateinit var tagsViewModel: RecordListViewModel

    private var searchView: SearchView? = null
    private var searchMenuItem: MenuItem? = null

    private lateinit var adapter: CardsAdapter
    /**
     * Ids whose rows were redrawn on earlier vault-item changes; they are merged into each later
     * change, so a card that drops out of the vault items still gets its row redrawn.
     */
    private val pendingIds = mutableListOf<String>()


    /**
     * A null or empty map counts as empty, which shows the first-use panel and hides search; the
     * refresh spinner is stopped on every delivery, including ones not caused by a swipe.
     */
    private fun onRecordsLoaded(records: HashMap<String, CardRecord>?) {
        adapter.updateList(records)
        updateEmptyState(records.isNullOrEmpty())
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .let { it.isRefreshing = false }
    }

    // listeners and observers
    private fun onTagsLoaded(data: Map<String, Tag>?) {
        // Null while card records have not loaded yet; it is passed on as is.
        val records = walletViewModel.cardRecords.value?.values
        tagsViewModel.updateFilterOptions(this, data, records, RecordType.CARD)
    }

    private fun initViewModels() {
        walletViewModel = ViewModelProvider(this)[WalletViewModel::class.java]
        tagsViewModel = ViewModelProvider(this)[RecordListViewModel::class.java]
    }

    private fun onSwipeRefresh() {
        walletViewModel.refresh()
    }

    private fun updateEmptyState(empty: Boolean) {
        if (empty) {
            requireView().findViewById<LinearLayout>(R.id.addFirstFtu).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.addFirstFtu).visibility = View.GONE
        }
        // Search is offered only when there is at least one card.
        setSearchActionsVisible(!empty)
    }

    private fun setSearchActionsVisible(visible: Boolean) {
        // Both are null until onCreateOptionsMenu runs, which reapplies visibility itself once
        // they exist.
        searchMenuItem?.isVisible = visible
        searchView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setupList() {
        val linearLayoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            linearLayoutManager

        // The adapter also receives the vault items LiveData, not just a snapshot.
        adapter = CardsAdapter(requireContext(), this, walletViewModel.vaultItems)

        // Sets the panel from the current value right away, before the first observer delivery.
        updateEmptyState(walletViewModel.cardRecords.value.isNullOrEmpty())

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Bound to the view lifecycle, so these observers stop when the view is destroyed and are
        // added again when it is recreated.
        walletViewModel.cardRecords.observe(viewLifecycleOwner) { onRecordsLoaded(it) }
        tagsViewModel.records.observe(viewLifecycleOwner) { onTagsLoaded(it) }
        walletViewModel.vaultItems.observe(viewLifecycleOwner, object : Observer<HashMap<String, VaultItem>> {
            override fun onChanged(items: HashMap<String, VaultItem>?) {
                items?.let { target ->
                    val entityIds = VaultFileEntities.getEntityIds(target, RecordType.CARD).toMutableSet()
                    // Example: if pendingIds is {a, b} and the new items give {b, c}, rows a, b
                    // and c are redrawn and pendingIds becomes {a, b, c}, so it keeps every id
                    // seen so far.
                    entityIds.addAll(pendingIds)
                    for (entityId in entityIds) {
                        val position = adapter.findPosition(entityId)

                        // A position of -1 means the id has no row in the current list, so nothing
                        // is redrawn for it.
                        if (position != -1) {
                            adapter.notifyItemChanged(position)
                        }
                    }
                    pendingIds.clear()
                    pendingIds.addAll(entityIds)
                }
            }

        })
    }

    // CardActionListener
    override fun onCardSelected(id: String) {
        // 462: request code for the card details screen
        CardDetailsActivity.launch(this, 462, id)
    }

    override fun onCopyCvc(id: String) {
        walletViewModel.copyCvc(id)
    }

    override fun onCopyCardNumber(id: String) {
        walletViewModel.copyCardNumber(id)
    }

    override fun onCopyUsername(id: String) {
        // The username copy action copies the cardholder name.
        walletViewModel.copyCardholderName(id)
    }

    override fun onToggleFavorite(id: String) {
        walletViewModel.toggleFavorite(id)
    }

    override fun onDeleteConfirmed(id: String) {
        walletViewModel.deleteCard(id)
    }

    // TagsCallback
    override fun onTagsChanged(tags: Collection<Tag>) {
        // Filtering stays limited to card records.
        adapter.applyFilters(tags, RecordType.CARD)
    }

    // lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // Asks for the options menu before the base onCreate runs.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)

        Tracking.trackEventWithSource(Tracking.walletListDisplay, "mainMenu")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_search_new_filter, menu)
        searchMenuItem = menu.findItem(R.id.action_search)
        searchView = menu.findItem(R.id.action_search)?.actionView as SearchView
        searchView?.setOnQueryTextListener(adapter)
        // Comparing with true makes records that have not loaded yet count as none.
        val hasRecords = walletViewModel.cardRecords.value?.isNotEmpty() == true
        setSearchActionsVisible(hasRecords)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_wallet, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onStart() {
        // Title and up arrow are set only when the host is MainActivity, before the base onStart
        // runs.
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.supportActionBar?.setTitle(R.string.cards)
            activity.setUpArrowShown(true)
        }

        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Hides the up arrow again that onStart showed.
        activity?.let { (it as? MainActivity)?.setUpArrowShown(false) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must come before setupList, which reads both view models.
        initViewModels()
        setupList()

        val fab = requireView().findViewById<FloatingActionButton>(R.id.fab)
        fab.setThrottledClickListener {
            // 986: request code for the new card screen
            NewCardActivity.launchFromCaller(requireActivity(), 986)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).let {
            // A swipe only asks for a refresh; the spinner stops when onRecordsLoaded receives the
            // new records.
            it.setOnRefreshListener { onSwipeRefresh() }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onHostNavigateUp() {
        // Up navigation acts like back, popping the tab stack.
        onHostBackPressed()
    }

    override fun onHostBackPressed() {
        navigator?.popTab("MY_DATA_TAB_STACK")
    }

    companion object {
        val TAG = WalletFragment::class.java.simpleName
        fun newInstance(): WalletFragment {
            return WalletFragment()
        }
    }

}
