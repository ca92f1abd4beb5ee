/*
 * Shows the notes for the key passed to newInstance, with search, tag filtering, pull-to-refresh
 * sync and per-row refresh when vault files change. onCreate obtains both view models,
 * onViewCreated builds the adapter through setupRecyclerView and then observes notes, tags and
 * files on the view lifecycle, and onCreateOptionsMenu hooks the SearchView to that same adapter.
 * Sync results arrive over EventBus only between onStart and onStop, and they stop the refresh
 * spinner. The notes view model has its dirty flag cleared on resume and is asked to sync if dirty
 * on pause.
 */
package com.brarilia.passwordmanager.notes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.authenticator.presenter.LifecycleCallbacks
import app.notes.ui.NotesViewModel
import app.tags.Tag
import app.tags.TagsCallback
import app.vault2.VaultItem
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.models.fileModels.getEntityIds
import com.brarilia.passwordmanager.events.SyncDataResultsEvent
import com.brarilia.passwordmanager.main.BaseMainFragment
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.setThrottledClickListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import note.Note2
import de.greenrobot.event.EventBus
import recordfilter.RecordListViewModel

class NoteListFragment : BaseMainFragment(), LifecycleCallbacks, NotesAdapter.NoteListener,
    TagsCallback {
    private lateinit var notesListViewModel: NotesViewModel
    private lateinit var tagsViewModel: RecordListViewModel

    private var searchView: SearchView? = null
    private var searchMenuItem: MenuItem? = null

    private lateinit var adapter: NotesAdapter
    /**
     * Ids refreshed by the previous files change, refreshed again on the next one and never
     * trimmed: a change with A,B leaves {A,B}, a later change with only C notifies A, B and C and
     * leaves {A,B,C}.
     */
    private var pendingNoteIds: MutableList<String> = ArrayList()

    /**
     * TagsCallback entry point that passes the chosen tags to the adapter as its filter.
     */
    override fun onTagsChanged(tags: Collection<Tag>) {
        adapter.setFilterOptions(tags)
    }

    companion object {
        private val TAG = NoteListFragment::class.java.simpleName
        private const val BUNDLE_KEY = "extra_key"

        /**
         * Stores the key under BUNDLE_KEY, where onViewCreated reads it back as the view model's
         * key.
         */
        fun newInstance(key: String): NoteListFragment {
            val args = Bundle()
            args.putString(BUNDLE_KEY, key)
            val fragment = NoteListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true)
        //initializing view models
        notesListViewModel = ViewModelProvider(this).get(NotesViewModel::class.java)
        tagsViewModel = ViewModelProvider(this).get(RecordListViewModel::class.java)

        Tracking.trackEventWithSource(
            Tracking.notesListDisplay,
            "mainMenu"
        )
    }

    /**
     * The lateinit adapter must already be set by setupRecyclerView, because the SearchView sends
     * its query text to it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.notes_menu, menu)
        searchMenuItem = menu.findItem(R.id.action_search)

        val myActionMenuItem: MenuItem? = menu.findItem(R.id.action_search)

        searchView = myActionMenuItem?.actionView as SearchView
        searchView!!.setOnQueryTextListener(adapter)

        // searchMenuItem and searchView are null before this, so setEmptyViewVisible calls made
        // earlier did not change the search item; here it is shown whatever the list holds.
        setSearchMenuVisible(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_notes_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * EventBus delivers this on the main thread by its method name. A connection error and any
     * other error show different toasts, a null error shows none, and the spinner stops in every
     * case except when the fragment is not visible, which returns first.
     */
    fun onEventMainThread(dataResults: SyncDataResultsEvent) {
        if (!isVisible) return
        if (dataResults.errorType != null &&
            dataResults.errorType == SyncDataResultsEvent.ErrorType.CONNECTION_ERROR
        ) {
            Toast.makeText(
                requireContext(),
                R.string.error_network_failed,
                Toast.LENGTH_SHORT
            ).show()
        } else if (dataResults.errorType != null) {
            Toast.makeText(
                requireContext(),
                R.string.cant_connect,
                Toast.LENGTH_SHORT
            ).show()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
            false
    }

    override fun onPause() {
        super.onPause()
        // Paired with clearDirty in onResume, so only changes made while the screen was showing
        // start a sync here.
        notesListViewModel.syncIfDirty()
    }

    override fun onResume() {
        super.onResume()
        notesListViewModel.clearDirty()
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts until onStop, so sync events are not delivered while the fragment is
        // stopped.
        EventBus.getDefault().register(this)
        setupToolbar()
    }

    override fun onStop() {
        super.onStop()
        (activity as? MainActivity)?.setUpArrowShown(false)
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The argument must be a String stored by newInstance, or the cast throws. It is kept as
        // the view model's key.
        notesListViewModel.key = arguments?.get(BUNDLE_KEY) as String

        requireView().findViewById<FloatingActionButton>(R.id.fab).let {
            it.setThrottledClickListener {
                // Opens the note screen without a note id, unlike onNoteSelected, which passes the
                // tapped note's id.
                NoteActivity.openNote(requireContext(), null)
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).let {
            it.setOnRefreshListener { refreshNotes() }
        }

        // Must run before the observers below, since their callbacks use the adapter it creates.
        setupRecyclerView()

        // Observers are tied to the view lifecycle, so they stop when the view is destroyed.
        notesListViewModel.notes.observe(viewLifecycleOwner) { notes -> updateNotes(notes) }
        tagsViewModel.records.observe(viewLifecycleOwner) { tags -> onTagsChanged(tags) }

        notesListViewModel.files.observe(
            viewLifecycleOwner,
            object : Observer<HashMap<String, VaultItem>> {

                override fun onChanged(value: HashMap<String, VaultItem>?) {
                    if (value != null) {
                        // Joins the note ids found in the changed files with the ids from the last
                        // change, then notifies each row by its position in the adapter.
                        val noteIds =
                            value.getEntityIds(RecordType.NOTE).toMutableSet()
                        noteIds.addAll(pendingNoteIds)
                        for (noteId in noteIds) {
                            val position: Int = adapter.getNotePosition(noteId)

                            // If the fragment is detached, activity is null and the row is not
                            // notified.
                            activity?.runOnUiThread {
                                adapter.notifyItemChanged(position)
                            }
                        }
                        pendingNoteIds.clear()
                        pendingNoteIds.addAll(noteIds)
                    }
                }

            }
        )
    }

    private fun setupToolbar() {
        (requireActivity() as? MainActivity)?.let {
            val actionBar: ActionBar? = it.supportActionBar
            actionBar?.setTitle(R.string.notes_title)
            it.setUpArrowShown(true)
        }
    }

    /**
     * Creates a fresh adapter each time the view is built and sets the first-note view from its
     * item count before giving it the no-results view.
     */
    fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.notesRecyclerView).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            adapter = NotesAdapter(requireActivity(), this)
            requireView().findViewById<RecyclerView>(R.id.notesRecyclerView).adapter = adapter
            setEmptyViewVisible(adapter.itemCount == 0)
            adapter.setEmptyView(requireView().findViewById(R.id.noResultsView))
        }
    }

    /**
     * The first-note view and the search item are always opposite: an empty list shows the prompt
     * and hides search.
     */
    fun setEmptyViewVisible(visible: Boolean) {
        if (visible) {
            requireView().findViewById<LinearLayout>(R.id.addFirstNoteFtu).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.addFirstNoteFtu).visibility =
                View.GONE
        }
        setSearchMenuVisible(!visible)
    }

    fun setSearchMenuVisible(visible: Boolean) {
        searchMenuItem?.isVisible = visible
        searchView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Up in the toolbar behaves the same as back.
     */
    override fun onHostNavigateUp() {
        onHostBackPressed()
    }

    // Returns the navigation host to the root of the "my data" tab
    override fun onHostBackPressed() {
        navigator?.popTab("MY_DATA_TAB_STACK")
    }

    override fun onNoteSelected(note: Note2) {
        NoteActivity.openNote(requireContext(), note.id)
    }

    override fun onNoteFavoriteToggled(note: Note2) {
        notesListViewModel.toggleNoteFlag(note)
    }

    override fun onNoteDeleted(note: Note2) {
        notesListViewModel.deleteNote(note)
    }

    private fun refreshNotes() {
        notesListViewModel.syncNotes()
    }

    /**
     * A null map counts as empty, so the first-note prompt shows and search is hidden.
     */
    private fun updateNotes(value: HashMap<String, Note2>?) {
        adapter.updateNotesList(value)
        setEmptyViewVisible(value.isNullOrEmpty())
    }

    /**
     * Hands the tag map and the current notes, or null if none are loaded yet, to the tags view
     * model, with this fragment as the TagsCallback.
     */
    private fun onTagsChanged(value: Map<String, Tag>?) {
        tagsViewModel.updateFilterOptions(
            this,
            value, notesListViewModel.notes.value?.values,
            RecordType.NOTE
        )
    }

}
