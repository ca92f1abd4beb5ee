/*
 * Shows the user's records of one type (accounts, cards or notes) in a searchable, sortable list,
 * so that URIs or text held by the host activity can be attached to a chosen record or to a new
 * one. The record type arrives in the arguments bundle and is read in onAttach. It is then passed
 * to the view model and used to choose the sorting options, the data feed and the new-record
 * screen. The adapter puts one sort/filter header item ahead of the record items, and search text,
 * tag changes and sort choices all re-run the item adapter's filter and comparator. Tapping a
 * record starts an upload through the view model, whose message and error streams close the
 * progress dialog and report back to the host.
 */
package com.brarilia.passwordmanager.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.breach.api.AccountBreachInfo
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.utils.ComparableItemListImpl
import app.tags.Tag
import app.tags.TagsCallback
import app.ui.vaultlist.AccountItem
import app.ui.vaultlist.CardItem
import app.ui.vaultlist.ItemModelProvider
import app.ui.vaultlist.NoteItem
import app.ui.vaultlist.SortFilterItem
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.accounts.activities.NewAccountActivity
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.notes.NoteActivity
import com.brarilia.passwordmanager.utils.error.showErrorDialog
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.SortingOptionsAccounts
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.SortingOptionsNotes
import com.brarilia.passwordmanager.wallet.activities.NewCardActivity
import com.brarilia.passwordmanager.wallet.adapters.SortingOptionsCards
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import prefs.ProgressDialogHelper
import recordfilter.RecordListViewModel
import ui.option.RecordOptionSetting
import ui.option.SettingOption

class ShareListFragment : BaseTitledFragment(), TagsCallback {

    /**
     * Set to true in init and never changed; shouldShowBackButton returns it.
     */
    private val showBackButton: Boolean
    /**
     * Holds the value from init until onAttach replaces it with the title for the record type,
     * when arguments are present.
     */
    private var titleResId: Int
    private lateinit var fastAdapter: FastAdapter<GenericItem>
    /**
     * Built on ComparableItemListImpl with no comparator, so records keep insertion order until
     * sortItems installs one; sortItems casts itemList to this type, so this construction must
     * stay.
     */
    private val itemAdapter: ItemAdapter<GenericItem> =
        ItemAdapter<GenericItem>(ComparableItemListImpl<GenericItem>(null))
    /**
     * Holds the single SortFilterItem; it is registered first in the FastAdapter, so it sits at
     * global position 0, which onTagsChanged relies on.
     */
    private val filterAdapter: ItemAdapter<SortFilterItem> = ItemAdapter<SortFilterItem>()
    private lateinit var recordType: RecordType
    private lateinit var sortingOptions: RecordOptionSetting
    private val filteringOptions: FilteringOptions = FilteringOptions()
    /**
     * Reused buffer: each data emission clears and refills it before handing it to itemAdapter.
     */
    private val items: MutableList<GenericItem> = mutableListOf()
    /**
     * Last text from the search view, reused when the header asks for the filter to be re-run.
     */
    private var searchQuery: String = ""

    private lateinit var viewModel: ShareListViewModel
    private lateinit var tagsViewModel: RecordListViewModel
    private var searchView: SearchView? = null
    private lateinit var searchMenuItem: MenuItem
    /**
     * Created anew on each attachFiles call and dismissed on a completion or error message.
     */
    private var progressDialog: ProgressDialogHelper? = null

    init {
        showBackButton = true
        titleResId = 2131887402
    }

    fun setTitleResId(titleResId: Int) {
        this.titleResId = titleResId
    }

    companion object {
        private const val EXTRA_ENTITY_TYPE = "ShareListFragment:EXTRA_ENTITY_TYPE"
        /**
         * Request code shared by all three new-record launches and matched in onActivityResult.
         */
        private const val NAVIGATION_TO_NEW_RECORD = 812

        /**
         * The fragment must be created here, because onAttach reads the type from this bundle;
         * without it recordType stays uninitialized and the first read in onCreateView throws.
         */
        fun newInstance(
            entityType: RecordType,
        ): ShareListFragment {
            val fragment = ShareListFragment()
            val args = Bundle()
            args.putSerializable(EXTRA_ENTITY_TYPE, entityType)
            fragment.arguments = args
            return fragment
        }
    }

    override val titleRes: Int
        get() = titleResId

    override val shouldShowBackButton: Boolean
        get() = showBackButton

    /**
     * data is ignored. A return with this request code reports OK to the host only when the result
     * code is OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            NAVIGATION_TO_NEW_RECORD -> if (resultCode == Activity.RESULT_OK) activityCallback?.setResultOk(null)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let { bundle ->
            val argumentsType: RecordType = bundle.getSerializable(EXTRA_ENTITY_TYPE) as RecordType
            recordType = argumentsType
            setTitleResId(getTitleResForType(recordType))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the search view is never wired.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(2131623938, menu)
        searchMenuItem = menu.findItem(R.id.menu_item_search)
        // Both submit and every text change go through applySearchQuery, so the list filters live
        // while typing.
        val menuSearchView: SearchView = menu.findItem(R.id.menu_item_search)?.actionView as SearchView
        searchView = menuSearchView.apply {
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return applySearchQuery(query)
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return applySearchQuery(newText)
                }

            }
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // filterAdapter is listed before itemAdapter, so the header is at position 0 and records
        // follow it.
        fastAdapter = FastAdapter.with<GenericItem>(listOf(filterAdapter, itemAdapter))
        tagsViewModel = ViewModelProvider(this)[RecordListViewModel::class.java]
        // The view model gets the record type here, before onViewCreated subscribes to its
        // LiveData.
        viewModel = ViewModelProvider(this)[ShareListViewModel::class.java].apply {
            this.recordType = this@ShareListFragment.recordType
        }
        return inflater.inflate(2131558558, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = fastAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // Must run before the observe calls, since each item constructor reads the lateinit
        // sortingOptions.
        initSortingOptions(recordType)
        // Holds the feed's value at subscription time, which is null if nothing has been posted
        // yet; record types outside the three give null too.
        val loadedData = when (recordType) {
            RecordType.ACCOUNT -> observeAccounts()
            RecordType.CARD -> observeCards()
            RecordType.NOTE -> observeNotes()
            else -> null
        }
        // On each emission this fragment is passed as the TagsCallback, whose onTagsChanged
        // refreshes the header's filter chips.
        tagsViewModel.records.observe(viewLifecycleOwner) {
            tagsViewModel.updateFilterOptions(
                this,
                it,
                loadedData?.let { records -> records },
                recordType
            )
        }

        // Every row holds this same LiveData, so a change redraws all rows rather than one.
        viewModel.fileEntities.observe(viewLifecycleOwner) {
            fastAdapter.notifyAdapterDataSetChanged()
        }

        // Only items that carry a model start an upload, so header clicks do nothing; returning
        // true consumes every click. The model is cast to AccountBreachInfo for all three record
        // types.
        fastAdapter.onClickListener = { _, _, item, _ ->
            if (item is ItemModelProvider<*>) {
                attachFiles(
                    item.model as AccountBreachInfo,
                    activityCallback?.selectedUris,
                    activityCallback?.statusText
                )
            }
            true
        }

        viewModel.errorMessages.observe(viewLifecycleOwner) {
            showError(it)
        }

        // Each non-null message means an upload finished and carries the parent record's name.
        viewModel.messageTexts.observe(viewLifecycleOwner) {
            onShareCompleted(it)
        }

        // Opens the new-record screen for the same type with the same URIs and text; its result
        // returns under NAVIGATION_TO_NEW_RECORD.
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            launchNewRecord(recordType)
        }
    }


    /**
     * Any record type other than the three returns without launching anything.
     */
    private fun launchNewRecord(recordType: RecordType) {
        when (recordType) {
            RecordType.ACCOUNT ->
                NewAccountActivity.start(
                    this,
                    requireContext(),
                    NAVIGATION_TO_NEW_RECORD,
                    activityCallback?.selectedUris,
                    activityCallback?.statusText
                )
            RecordType.CARD ->
                NewCardActivity.launchForResult(
                    this,
                    requireContext(),
                    NAVIGATION_TO_NEW_RECORD,
                    activityCallback?.selectedUris,
                    activityCallback?.statusText
                )
            RecordType.NOTE ->
                NoteActivity.openNoteWithAttachments(
                    this,
                    requireContext(),
                    NAVIGATION_TO_NEW_RECORD,
                    activityCallback?.selectedUris,
                    activityCallback?.statusText
                )
            else -> return
        }

    }

    /**
     * Picks the sort option set for the type, installs the search and filter predicate, puts the
     * header item in place and applies the stored sort once. Unknown types throw here, before any
     * data is observed.
     */
    private fun initSortingOptions(type: RecordType) {

        sortingOptions = when (type) {
            RecordType.CARD ->
                SortingOptionsCards()
            RecordType.ACCOUNT ->
                SortingOptionsAccounts()
            RecordType.NOTE ->
                SortingOptionsNotes()
            else -> throw IllegalArgumentException("RecordType should be defined")
        }

        // Dispatches on item class to the matching view model check, passing the current
        // filteringOptions and the prefixed constraint; any other item class is filtered out.
        itemAdapter.itemFilter.filterPredicate =
            { item: GenericItem, constraint: CharSequence? ->
                when (item) {
                    is NoteItem -> viewModel.performNoteFiltering(
                        filteringOptions,
                        constraint,
                        item.model
                    )
                    is AccountItem -> viewModel.performAccountFiltering(
                        filteringOptions,
                        constraint,
                        item.model
                    )
                    is CardItem -> viewModel.performCardFiltering(
                        filteringOptions,
                        constraint,
                        item.model
                    )
                    else -> false
                }

            }
        // The header gets sortItems for sort changes and a lambda that re-runs the filter with the
        // saved search text when filters change.
        filterAdapter.setNewList(
            listOf(
                SortFilterItem(
                    sortingOptions,
                    filteringOptions,
                    ::sortItems,
                    { itemAdapter.filter(buildQueryString(searchQuery)) }
                )
            ),
            false
        )
        sortItems(
            sortingOptions.getSelectedOption(
                requireContext()
            )
        )

    }


    /**
     * Passing true re-sorts the current list at once instead of waiting for the next change.
     */
    private fun sortItems(option: SettingOption) {
        (itemAdapter.itemList as ComparableItemListImpl<GenericItem>).withComparator(SortComparator(option), true)
    }

    // Only items that carry a record are compared; all others keep their relative order.
    private class SortComparator(private val option: SettingOption) :
        Comparator<GenericItem> {
        override fun compare(o1: GenericItem?, o2: GenericItem?): Int {
            if (o1 is ItemModelProvider<*> && o2 is ItemModelProvider<*>) {
                // option.comparator is typed loosely, so it is cast to compare the two models
                // directly.
                @Suppress("UNCHECKED_CAST")
                return (option.comparator as Comparator<Any?>).compare(
                    o1.model,
                    o2.model
                )
            }
            return 0
        }
    }


    /**
     * Filter state is updated even when the header is not bound; the safe cast and null viewHolder
     * just skip redrawing chips, and the next filter run still uses the new tags.
     */
    override fun onTagsChanged(tags: Collection<Tag>) {
        filteringOptions.updateTagFilters(tags, recordType)
        val filterItem = (fastAdapter.getItem(0) as? SortFilterItem)?.viewHolder
        filterItem?.updateFilters(filteringOptions.getFilterItems(), filteringOptions.selectedFilter)
    }

    /**
     * Filtering replaces the shown list, so the selected sort is re-applied in the completion
     * callback; returning true marks the query as handled.
     */
    private fun applySearchQuery(query: String): Boolean {
        searchQuery = query
        itemAdapter.itemFilter.filter(
            buildQueryString(searchQuery)
        ) {
            sortItems(
                sortingOptions.getSelectedOption(
                    requireContext()
                )
            )
        }
        return true
    }

    /**
     * Both filter paths build the constraint here, so "abc" becomes "QUERY:abc" and an empty query
     * becomes "QUERY:".
     */
    private fun buildQueryString(query: String) = "QUERY:$query"

    /**
     * Shared text takes priority: when it is non-empty only the text is uploaded and the URIs are
     * ignored; when the text is empty and the URI list is null, no upload starts.
     */
    private fun attachFiles(
        parentEntity: AccountBreachInfo,
        uriList: List<Uri>?,
        sharedText: String?
    ): Boolean {
        progressDialog = ProgressDialogHelper(requireContext())
        progressDialog?.show(getString(2131886943))

        // The upload is started on the main dispatcher and this method returns at once; results
        // arrive through errorMessages and messageTexts.
        GlobalScope.launch(Dispatchers.Main) {
            if (!sharedText.isNullOrEmpty()) {
                viewModel.uploadSharedText(parentEntity, sharedText)
            } else if (uriList != null) {
                viewModel.uploadFiles(parentEntity, uriList)
            }
        }
        return true
    }

    /**
     * Each non-null emission replaces the whole list with one AccountItem per map value; null
     * emissions keep the previous list.
     */
    private fun observeAccounts(): Collection<AccountBreachInfo>? {
        viewModel.accountsLiveData.observe(viewLifecycleOwner) { accounts ->
            accounts?.let {
                items.clear()
                val accountItems = it.values.map {
                    AccountItem(
                        it,
                        sortingOptions,
                        viewModel.fileEntities
                    )
                }
                items.addAll(accountItems)
                itemAdapter.setNewList(items, false)
            }
        }
        return viewModel.accountsLiveData.value?.values
    }

    /**
     * Null map values are dropped both from the displayed list and from the returned snapshot.
     */
    private fun observeCards(): Collection<AccountBreachInfo>? {
        viewModel.cardsLiveData.observe(viewLifecycleOwner) { cards ->
            cards?.let {
                items.clear()
                val cardItems =
                    it.values.filterNotNull().map {
                        CardItem(
                            it,
                            sortingOptions,
                            viewModel.fileEntities
                        )
                    }
                items.addAll(cardItems)
                itemAdapter.setNewList(items, false)
            }
        }
        return viewModel.cardsLiveData.value?.values?.filterNotNull()
    }

    /**
     * Works like observeAccounts, building a NoteItem for each map value.
     */
    private fun observeNotes(): Collection<AccountBreachInfo>? {
        viewModel.notesLiveData.observe(viewLifecycleOwner) { notes ->
            notes?.let {
                items.clear()
                val noteItems =
                    it.values.map {
                        NoteItem(
                            it,
                            sortingOptions,
                            viewModel.fileEntities
                        )
                    }
                items.addAll(noteItems)
                itemAdapter.setNewList(items, false)
            }
        }
        return viewModel.notesLiveData.value?.values
    }

    /**
     * A null message is ignored; otherwise the upload's progress dialog closes before the error
     * dialog shows the message resource.
     */
    private fun showError(message: Int?) {
        message?.let {
            progressDialog?.dismiss()
            showErrorDialog(requireContext(), 2131886710, it)
        }
    }

    private fun onShareCompleted(message: String?) {
        message?.let { showAttachedToast(it) }
    }


    private fun showAttachedToast(parentEntityName: String) {
        // The progress dialog from attachFiles closes on a completion message or on an error
        // message.
        progressDialog?.dismiss()
        // The parent record's name is formatted into the toast text.
        val message = getString(2131886737, parentEntityName)
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        // Called without an argument here, while onActivityResult passes null explicitly.
        activityCallback?.setResultOk()
    }


}
