/*
 * Edits one stored authenticator, chosen by the id in the launching intent, inside a
 * LinkAccountFragment that the activity hosts. On create it loads the authenticator into
 * EditAuthenticatorViewModel, registers itself as the model's view, and then adds the fragment or
 * finds the one that was restored. Back, delete and duplicate actions build an authenticator from
 * the fragment's input and pass it to the view model. The callback methods implemented here save,
 * warn or discard. Every exit goes through returnAuthenticatorId, which sets a result only for a
 * non-null id.
 */
package com.brarilia.passwordmanager.authenticator.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.assignee.AssigneeCallback
import app.authenticator.model.Authenticator2
import app.authenticator.viewmodel.EditAuthenticatorViewModel
import app.listener.ExtendedListenerCallback
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.authenticator.accToAuth.viewModels.AuthenticatorViewModel as LinkRecordsViewModel
import com.brarilia.passwordmanager.authenticator.fragments.AuthenticatorLinkListener
import com.brarilia.passwordmanager.authenticator.fragments.LinkAccountFragment
import com.lanretro.idsc.api.R as ApiR

class EditAuthenticatorActivity : LockAppCompatActivity(), ExtendedListenerCallback, AuthenticatorLinkListener,
    AssigneeCallback {

    private lateinit var viewModel: EditAuthenticatorViewModel
    private lateinit var linkViewModel: LinkRecordsViewModel
    /**
     * Set either in showAuthenticatorFragment or from the restored fragment in onCreate; it must
     * be set before back or menu actions call buildAuthenticator.
     */
    private lateinit var authenticatorFragment: LinkAccountFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.authenticator_edit_activity)

        setupToolbar()
        loadAuthenticator()
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by tag rather than added again; skipping the lookup would leave the lateinit
        // uninitialized.
        if (savedInstanceState == null) {
            showAuthenticatorFragment()
        } else {
            authenticatorFragment =
                supportFragmentManager.findFragmentByTag(LinkAccountFragment.tag) as LinkAccountFragment
        }
    }

    /**
     * Loads the authenticator with the id from extras into the view model.
     * If the authenticator cannot be found an exception will be raised
     */
    private fun loadAuthenticator() {
        val id = intent?.extras?.getString("extra_authenticator_id")
        linkViewModel = ViewModelProviders.of(this).get(LinkRecordsViewModel::class.java)
        viewModel = ViewModelProviders.of(this).get(EditAuthenticatorViewModel::class.java)
        // A null or unknown id throws. startEditing runs only while nothing is being edited, so a
        // view model kept across recreation keeps its edits instead of reloading the stored copy.
        viewModel.findAuthenticator(id)
            ?.also { if (viewModel.editedAuthenticator == null) viewModel.startEditing(it) }
            ?: throw Exception("invalid authenticator id passed to the activity")
        viewModel.view = this
    }

    /**
     * Builds the authenticator with info from view while keeping the fields not visible by user.
     */
    private fun buildUpdatedAuthenticator(): Authenticator2? {
        val authenticator = viewModel.editedAuthenticator ?: return null
        // Copies the edited authenticator and overwrites only key and username from the fragment,
        // so fields the fragment does not show are kept.
        return Authenticator2(authenticator).apply {
            authenticatorFragment.buildAuthenticator().also {
                updateKey(it.key)
                updateUsername(it.username)
            }
        }
    }

    /**
     * Setup toolbar of the activity
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.authenticator_details_title)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // A count of 1 means only the fragment added with addToBackStack in
        // showAuthenticatorFragment is left. Popping it would leave an empty container, so the
        // view model checks for changes instead. Deeper fragments are simply popped.
        if (supportFragmentManager.backStackEntryCount == 1) {
            // we have only the authenticator fragment which we can take care of
            viewModel.checkChanges(authenticatorFragment.buildAuthenticator())
        } else {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete -> showDeleteDialog()
            // Receives null if nothing is being edited.
            R.id.duplicate -> viewModel.handleDuplicate(buildUpdatedAuthenticator())
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Shows fragment which will display the authenticator information
     */
    fun showAuthenticatorFragment() {
        authenticatorFragment = LinkAccountFragment()
        // The fragment gets arguments only while an edited authenticator exists, and it receives
        // that authenticator's recordId.
        viewModel.editedAuthenticator?.also {
            val args = Bundle()
            args.putString("extra_authenticator_id", it.recordId)
            args.putInt("extra_menu_id", R.menu.edit_menu)
            args.putBoolean("extra_handle_toolbar_clicks", false)
            args.putInt("extra_toolbar_color", R.color.light_blue)
            authenticatorFragment.arguments = args
        }

        // The same tag is used for replace and for the back stack entry, which is what lets
        // onCreate find the fragment and lets onBackPressed count entries.
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_container,
                authenticatorFragment,
                LinkAccountFragment.tag
            )
            .addToBackStack(LinkAccountFragment.tag)
            .commit()
    }

    /**
     * Shows the authenticator delete dialog
     */
    fun showDeleteDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.alert_title)
            .setCancelable(true)
            .setMessage(R.string.authenticator_delete_message)
            .setPositiveButton(getString(R.string.authenticator_delete)) { dialog, which ->
                onDeleteConfirmed(dialog, which)
            }
            .setNegativeButton(ApiR.string.cancel, null)
            .show()
    }

    /**
     * Handles authenticator delete confirmation
     */
    @Suppress("UNUSED_PARAMETER")
    fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
        viewModel.deleteAuthenticator()
        // Null finishes without setting a result, so the caller gets the default RESULT_CANCELED.
        returnAuthenticatorId(null)
    }

    /**
     * Saves the authenticator and closes the activity with its id
     */
    override fun onNoDuplicate(authenticator: Authenticator2) {
        viewModel.saveAuthenticator(authenticator)
        returnAuthenticatorId(authenticator.recordId)
    }

    /**
     * Handled exactly like onNoDuplicate: it saves and returns the id.
     */
    override fun onDifferentKeyFound(authenticator: Authenticator2) {
        viewModel.saveAuthenticator(authenticator)
        returnAuthenticatorId(authenticator.recordId)
    }

    override fun onAssigneeAdded(id: String?) {
        // Pops back to the authenticator fragment before the link view model loads the account for
        // the returned id.
        supportFragmentManager.popBackStackImmediate()
        linkViewModel.loadAccount(id)
    }

    override fun onAccountLinked(id: String?) {
        returnAuthenticatorId(id)
    }

    /**
     * Closes the activity discarding the unsaved changes
     */
    @Suppress("UNUSED_PARAMETER")
    fun onDeleteCancelled(dialog: DialogInterface, which: Int) {
        // Used as the confirm handler of the discard dialog, so it finishes without saving and
        // without a result.
        returnAuthenticatorId(null)
    }

    /**
     * Closes the activity with the result of the added authenticator id
     */
    override fun returnAuthenticatorId(id: String?) {
        // Only a non-null id produces RESULT_OK with the "extra_id" extra; the activity finishes
        // either way.
        if (id != null) {
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("extra_id", id)
            })
        }
        LockAppCompatActivity.setLaunchingExternal(true)
        finish()
    }

    /**
     * Shows an alert about saving the authenticator
     */
    override fun onDuplicateFound() {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.authenticator_save_title)
            setCancelable(true)
            setMessage(R.string.authenticator_save_message)
            // With a null listener the OK button only dismisses the dialog, so the user stays in
            // the editor.
            setPositiveButton(getString(ApiR.string.ok), null)
            show()
        }
    }

    /**
     * Asks the user to confirm discarding the unsaved changes
     */
    override fun confirmDiscardChanges() {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.alert_title)
            setCancelable(true)
            setMessage(R.string.authenticator_discard_changes_message)
            setPositiveButton(getString(ApiR.string.ok)) { dialog, which ->
                onDeleteCancelled(dialog, which)
            }
            // Cancel only dismisses the dialog, so editing continues.
            setNegativeButton(ApiR.string.cancel, null)
            show()
        }
    }

    companion object Launcher {
        /**
         * Launches the EditAuthenticatorActivity with the given id for the authenticator
         */
        fun launch(fragment: Fragment, requestCode: Int, authenticatorId: String) {
            val intent = Intent(fragment.context, EditAuthenticatorActivity::class.java)
            // This extra is what loadAuthenticator reads, and the result comes back to the
            // fragment under requestCode.
            intent.putExtra("extra_authenticator_id", authenticatorId)
            LockAppCompatActivity.launchFragmentForResult(fragment, intent, requestCode)
        }
    }
}
