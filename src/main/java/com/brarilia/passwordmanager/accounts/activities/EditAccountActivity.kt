/*
 * Shows the edit screen for an existing vault account. The screen is opened through the
 * companion's intent, which carries the account id and optional colours. onCreate applies the
 * colours, fills a blank name from the website, and wires the password field's actions. The form
 * is saved only from the save menu action. Back and up compare the form with accountViewModel:
 * changes to flags alone are saved in onPause, and other changes ask before being discarded. A
 * generated password comes back through onActivityResult, and view lookups are kept in viewCache.
 */
package com.brarilia.passwordmanager.accounts.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.ui.textView.SupportedActions
import com.brarilia.passwordmanager.ui.textView.TitledEditText
import com.brarilia.passwordmanager.utils.DomainUtils

import app.account.VaultAccount
import app.rateme.RateMeManager
import crash.CrashReporter

class EditAccountActivity : EditableAccountAbstractActivity() {

    /**
     * The listener only counts a delightful action for RateMeManager and does nothing to the field
     * itself.
     */
    fun onShowPasswordClicked(view: View) {
        RateMeManager.incrementDelightfulActions()
    }

    fun onGeneratePasswordClicked(view: View) {
        openGeneratePassword()
    }

    /**
     * The name is filled with DomainUtils.getTld of the website only when the website text is
     * present and not blank and the name is null or blank, so a name the user typed is never
     * overwritten.
     */
    private fun setupPasswordFields() {
        val domain = (findCachedView(R.id.tetWebsite) as TitledEditText?)?.text

        if (domain != null) {
            val name = (findCachedView(R.id.tetName) as TitledEditText?)?.text
            if ((name.isNullOrBlank()) && !domain.isBlank()) {
                (findCachedView(R.id.tetName) as TitledEditText?)?.let {
                    it.text = DomainUtils.getTld(domain)
                }
            }
        }

        (findCachedView(R.id.tetPassword) as TitledEditText).configureFirstAction(SupportedActions.SHOW_PASSWORD,
                clickListener = View.OnClickListener(::onShowPasswordClicked))
        (findCachedView(R.id.tetPassword) as TitledEditText?)?.configureSecondAction(action = SupportedActions.OTHER,
                icon = R.drawable.ic_add_password,
                clickListener = View.OnClickListener(::onGeneratePasswordClicked))
    }

    /**
     * Nothing happens unless validateInputs passes. Inputs are read into account before
     * saveChanges, so both saving and tracking use the form values. An IllegalArgumentException
     * from any step is reported to CrashReporter, and the screen stays open.
     */
    private fun saveAccount() {
        try {
            if (validateInputs()) {
                readAccountFromInputs()
                saveChanges()
                Tracking.trackCredentialsEdited(account.value.length,
                        account.isFlagged,
                        account.domain)
                LockAppCompatActivity.setLaunchingExternal(true)
                hideKeyboard()
                finish()
            }
        } catch (e: IllegalArgumentException) {
            CrashReporter.getInstance().recordException(e)
        }
    }

    fun openGeneratePassword() {
        LockAppCompatActivity.launchActivityForResult(
                this, Intent(this, GeneratePasswordActivity::class.java),
                REQUEST_CODE_ATTACHMENT)
    }

    /**
     * The field changes and the account is flagged through updateFlag(true) only for a RESULT_OK
     * reply to REQUEST_CODE_ATTACHMENT that has a non-null "new password" extra. A cancel or a
     * missing extra leaves the form untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ATTACHMENT) {
            if (resultCode == Activity.RESULT_OK) {
                val password = data?.extras?.getString("new password")
                if (password != null) {
                    (findCachedView(R.id.tetPassword) as TitledEditText?)?.text = password
                    account.updateFlag(true)
                }
            }
        }
    }

    /**
     * A fragment on the back stack is popped first, without any change checks.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
            return
        }

        // Change checks run only when isDeleted() is exactly false; any other result leaves
        // straight away.
        if (accountViewModel.isDeleted() == false) {
            // The form is read before the change checks so the comparison sees the current field
            // values.
            readAccountFromInputs()
            // Example: changing only the tags gives didFlagsChange true and isDirty false, so
            // wasAccountChanged is true and didOnlyFlagsChange picks the no-dialog branch.
            val wasAccountChanged =
                    accountViewModel.didFlagsChange() || accountViewModel.isDirty()
            if (wasAccountChanged) {
                // When only the favourite, tags or last-used time changed, this only sets the
                // result before leaving, and onPause saves them; other edits ask before discarding.
                when (accountViewModel.didOnlyFlagsChange()) {
                    true -> {
                        setResultSaved()
                        super.onBackPressed()
                    }
                    false -> showDiscardDialog()
                }
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    companion object Companion {
        /**
         * An Activity caller launches directly. A Fragment caller needs its activity to build the
         * intent, so nothing happens if it is detached. A caller of any other type is ignored.
         */
        fun startEdit(caller: Any, account: VaultAccount, iconColor: Int?, colorActions: Int?,
                      requestCode: Int) {
            when (caller) {
                is Activity -> LockAppCompatActivity.launchActivityForResult(caller, createIntent(
                        caller, account, iconColor, colorActions), requestCode)
                is Fragment -> caller.activity?.let {
                    LockAppCompatActivity.launchFragmentForResult(caller, createIntent(it, account,
                            iconColor, colorActions), requestCode) }
            }
        }

        fun createIntent(activity: Activity, account: VaultAccount, iconColor: Int?,
                         colorActions: Int?) : Intent {
            // Colour extras are added only when they are non-null; onCreate reads a missing extra
            // as 0.
            return Intent(activity, EditAccountActivity::class.java).apply {
                putExtra("extra_account_id", account.accountId)
                iconColor?.let { putExtra("extra_acc_color", it) }
                colorActions?.let { putExtra("extra_acc_actions_color", it) }
            }
        }

    }

    override fun setToolbarTitle() {
        applyToolbarColor(accountViewModel.getPrimaryColor())
        tintToolbarIcons(accountViewModel.getSecondaryColor())
        updateTitle()
    }

    override fun isEditableMode() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both colours reach the view model only when both are non-zero. Passing only iconColor,
        // for instance, leaves the view model's colours as they were.
        val actionsColor = intent.getIntExtra("extra_acc_actions_color", 0)
        val accountColor = intent.getIntExtra("extra_acc_color", 0)

        super.onCreate(savedInstanceState)

        if (actionsColor != 0 && accountColor != 0) {
            accountViewModel.setPrimaryColor(accountColor)
            accountViewModel.setSecondaryColor(actionsColor)
        }

        setupPasswordFields()
    }

    /**
     * Save is handled only when no fragment is on the back stack; otherwise false is returned and
     * the event is not consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.actionSave) {
            if (supportFragmentManager.backStackEntryCount == 0) {
                saveAccount()
                return true
            }
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.account_save_menu, menu)
        applyToolbarColor(accountViewModel.getPrimaryColor())
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPause() {
        // Only flag changes are saved here; other edits stay unsaved until the menu action.
        readAccountFromInputs()
        // Both checks must hold: some flag changed and nothing else did, matching the no-dialog
        // branch of onBackPressed.
        if (accountViewModel.didFlagsChange() && accountViewModel.didOnlyFlagsChange()) {
            saveChanges()
        }
        super.onPause()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun getLayoutResId(): Int = R.layout.activity_update_account

    override fun initViews() {
        updateTitle()
        setSupportActionBar(findCachedView(R.id.toolbar) as Toolbar?)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * The cancel button has no listener and only closes the dialog, as does tapping outside it.
     */
    private fun showDiscardDialog() {
        with (AlertDialog.Builder(this)) {
            setTitle(R.string.menu_discard_changes)
            setCancelable(true)
            setMessage(R.string.msgDiscardChanges)
            setPositiveButton(getString(R.string.ok),
                    DialogInterface.OnClickListener (::onDiscardConfirmed))
            setNegativeButton(R.string.cancel, null)
            show()
        }
    }

    /**
     * This calls the superclass back handling directly, skipping this class's override; going
     * through the override would run the change checks and show the dialog again.
     */
    private fun onDiscardConfirmed(di: DialogInterface, which: Int) {
        super.onBackPressed()
    }

    /**
     * Views are keyed by id. Only successful lookups are stored, so an id that is not found is
     * searched for again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    override fun getScrollView(): ScrollView = findViewById(R.id.content)

    override fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null)
                viewCache[id] = view
        }
        return view
    }

    fun updateTitle() {
        // A blank label falls back to the top-level domain of the account's domain.
        val title = if (account.label.isBlank()) DomainUtils.getTld(account.domain) else account.label
        (findCachedView(R.id.toolbar) as Toolbar).title = title
    }
}
