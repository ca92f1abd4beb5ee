/*
 * Runs one screen for viewing or editing a single vault account, with subclasses supplying the
 * layout, extra views and whether the screen is editable. onCreate looks up the account via the
 * "extra_account_id" extra through a view model, then configureForm and bindAccount copy its
 * fields into the views. When saving, readAccountFromInputs and validateInputs read the fields
 * back and saveChanges persists them. Text watchers fill the name from the website until the user
 * types a name. Saving and deleting both report back with a result code and the account id, and
 * view lookups go through a per-id cache.
 */
package com.brarilia.passwordmanager.accounts.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.util.Linkify
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import app.account.Credential
import app.account.VaultAccount
import app.authenticator.model.Authenticator2
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import app.net.DomainNormalizer
import validation.EmailValidator
import app.tags.Tag
import app.tags.TagCheckListener
import accountviewmodel.AccountEditViewModel as AccountViewModel
import accountviewmodel.AccountEditViewModelFactory as AccountViewModelFactory
import analytics.AnalyticsTracker
import com.brarilia.passwordmanager.BooleanConstants
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.AccountActionsBottomBarActivity
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo
import com.brarilia.passwordmanager.notes.files.FileItem
import com.brarilia.passwordmanager.notes.files.interfaces.FileManagerInterface
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.ui.BottomBarView
import com.brarilia.passwordmanager.ui.KeyboardVisibilityDetector
import com.brarilia.passwordmanager.ui.KeyboardVisibilityListener
import com.brarilia.passwordmanager.ui.textView.TitledEditText
import com.brarilia.passwordmanager.ui.textView.TitledTextView
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.DomainUtils
import com.brarilia.passwordmanager.utils.IconUtils
import java.util.LinkedHashMap

/**
 * Shared base for the account screens. As KeyboardVisibilityListener it hides the bottom bar while
 * the keyboard is open. As FileManagerInterface it hands the attachment list, adapters and view
 * model to the attachment code.
 */
abstract class AccountBaseActivity: AccountActionsBottomBarActivity(), KeyboardVisibilityListener, FileManagerInterface {
    /**
     * Set in loadAccountFromIntent to the view model's editedAccount. Reading it before onCreate
     * has called loadAccountFromIntent throws, because it is lateinit.
     */
    lateinit var account: VaultAccount
    /**
     * True while the name field holds text. While false, domainWatcher keeps the name in step with
     * the website, and readAccountFromInputs stores an empty label.
     */
    private var hasName = false
    lateinit var accountViewModel: AccountViewModel
    /**
     * Copied from isEditableMode in configureForm. Until then it defaults to true, so bindAccount
     * and readAccountFromInputs treat the screen as editable.
     */
    private var editable = true
    /**
     * Assigned only at the end of configureForm. getRecyclerView and getCardView throw if called
     * before that.
     */
    private lateinit var attachmentRecyclerView: RecyclerView
    private lateinit var attachmentContainer: CardView

    /**
     * Rows of the attachment list; fileAdapter wraps them, and both are exposed through
     * getFileItems and getAdapter.
     */
    private val fileItems = ItemAdapter<FileItem>()
    private val fileAdapter = FastAdapter.with(fileItems)

    /**
     * getLayoutResId is inflated inside the wrapping frame by setContentView. initViews runs after
     * configureForm. isEditableMode is read each time configureForm runs.
     */
    abstract fun getLayoutResId(): Int
    abstract fun initViews()
    abstract fun isEditableMode(): Boolean

    /**
     * Reacts only to edits made while the name field has focus. The text that domainWatcher writes
     * into the name while the user types in the website therefore does not change hasName.
     */
    private val nameWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            (findCachedView(R.id.tetName) as TitledEditText?)?.let {
                if (!it.isInputFocused())
                    return@let
                // Clearing the name resets the label and re-attaches domainWatcher so the website
                // drives the name again. A non-blank name detaches it so typed text is not
                // overwritten.
                val name = (findCachedView(R.id.tetName) as TitledEditText?)?.text
                if (name.isNullOrBlank()) {
                    hasName = false
                    account.label = ""
                    (findCachedView(R.id.tetWebsite) as TitledEditText?)?.setTextWatcher(domainWatcher)
                } else {
                    (findCachedView(R.id.tetWebsite) as TitledEditText?)?.removeInputWatcher(domainWatcher)
                    hasName = true
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * After every website edit, replaces the name field's text with DomainUtils.getTld of the
     * website text. It is attached only while no name has been typed.
     */
    private val domainWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            (findCachedView(R.id.tetName) as TitledEditText?)?.let {
                val netDomain = DomainUtils.getTld(s.toString())
                it.text = netDomain
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Any change to the password text calls setFlagWithTimestamp(false) on the current account.
     */
    private val passwordWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            account.setFlagWithTimestamp(false)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }
    /**
     * Maps view id to view. Failed lookups are not stored, so an id that was missing is searched
     * again on the next call.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Order matters: field enabling and note visibility come first, then the favorite icon and its
     * click handler, then bindAccount, then the watchers, the authenticator cards and the
     * attachment views. In read-only mode the name field is hidden entirely.
     */
    fun configureForm(account: VaultAccount?) {
        editable = isEditableMode()

        (findCachedView(R.id.tetName) as TitledEditText?)?.isEnabled = editable
        (findCachedView(R.id.tetName) as TitledEditText?)?.visibility = if (editable) View.VISIBLE else View.GONE
        (findCachedView(R.id.tetWebsite) as TitledEditText?)?.isEnabled = editable
        (findCachedView(R.id.tetUsername) as TitledEditText?)?.isEnabled = editable
        (findCachedView(R.id.tetEmail) as TitledEditText?)?.isEnabled = editable
        (findCachedView(R.id.tetPassword) as TitledEditText?)?.isEnabled = editable

        // Reads the activity's account property rather than the parameter, so
        // loadAccountFromIntent must already have run.
        updateNoteVisibility(editable)

        // 2131231070: favorite icon, 2131231069: not-favorite icon
        if (account?.isFavorite == true) {
            (findCachedView(R.id.ivFavorite) as ImageView?)?.setImageDrawable(
                IconUtils.getDrawableById(
                    this, 2131231070
                )
            )
        } else {
            (findCachedView(R.id.ivFavorite) as ImageView?)?.setImageDrawable(
                IconUtils.getDrawableById(
                    this, 2131231069
                )
            )
        }

        (findCachedView(R.id.ivFavorite) as ImageView?)?.setOnClickListener {
            // Passes the parameter account. When it is null, each click just shows the
            // not-favorite icon.
            onFavoriteClick(account, this, it)
        }

        // Runs before the watchers are attached below, so filling the fields here does not trigger
        // nameWatcher, domainWatcher or passwordWatcher.
        bindAccount(account)

        if (editable) {
            (findCachedView(R.id.tetName) as TitledEditText).setTextWatcher(nameWatcher)
            (findCachedView(R.id.tetPassword) as TitledEditText).setTextWatcher(passwordWatcher)

            if (!hasName) {
                (findCachedView(R.id.tetWebsite) as TitledEditText?)?.setTextWatcher(domainWatcher)
            }

            (findCachedView(R.id.editAuthenticatorContainer) as CardView).visibility = View.VISIBLE
            (findCachedView(R.id.authenticatorDetailsView) as CardView).visibility = View.GONE
        } else {
            // Read-only mode shows the authenticator details card instead of the edit card.
            hideKeyboard()
            (findCachedView(R.id.editAuthenticatorContainer) as CardView).visibility = View.GONE
            (findCachedView(R.id.authenticatorDetailsView) as CardView).visibility = View.VISIBLE
        }

        // Uses findViewById directly rather than the cache. getRecyclerView and getCardView return
        // these two views.
        attachmentRecyclerView = findViewById<RecyclerView>(R.id.rvPhotos)
        attachmentContainer = findViewById<CardView>(R.id.attachmentsContainer)
    }

    fun bindAccount(account: VaultAccount?) {
        account?.let {
            (findCachedView(R.id.tetPassword) as TitledTextView?)?.text = it.password
            (findCachedView(R.id.tetName) as TitledTextView?)?.text = it.label
            (findCachedView(R.id.tetWebsite) as TitledTextView?)?.text = it.domain
            if (it.username.isNotBlank() && it.email.isNotBlank()) {
                (findCachedView(R.id.tetEmail) as TitledTextView?)?.text = it.email
                (findCachedView(R.id.tetEmail) as TitledEditText?)?.visibility = View.VISIBLE
            } else {
                (findCachedView(R.id.tetEmail) as TitledEditText?)?.visibility = View.GONE
            }
            val usernameInput = if (it.username.isNotBlank()) {
                it.username
            } else {
                it.email
            }

            (findCachedView(R.id.tetUsername) as TitledTextView?)?.text = usernameInput

            // In read-only mode, each empty field is hidden. The e-mail row shows only when it is
            // not already displayed in the username row.
            if (!editable) {
                (findCachedView(R.id.tetPassword) as TitledEditText?)?.visibility = if (it.password.isBlank()) View.GONE else View.VISIBLE
                (findCachedView(R.id.tetWebsite) as TitledEditText?)?.visibility = if (it.domain.isBlank()) View.GONE else View.VISIBLE
                (findCachedView(R.id.tetUsername) as TitledEditText?)?.visibility = if (it.username.isBlank() && it.email.isBlank()) View.GONE else View.VISIBLE
                (findCachedView(R.id.tetEmail) as TitledEditText?)?.visibility = if (it.username.isBlank() || it.email.isBlank()) View.GONE else View.VISIBLE
            }

            // Repeats the icon choice from configureForm, so calling bindAccount alone also
            // refreshes the favorite state.
            if (it.isFavorite) {
                (findCachedView(R.id.ivFavorite) as ImageView?)?.setImageDrawable(
                    IconUtils.getDrawableById(
                        this, 2131231070
                    )
                )
            } else {
                (findCachedView(R.id.ivFavorite) as ImageView?)?.setImageDrawable(
                    IconUtils.getDrawableById(
                        this, 2131231069
                    )
                )
            }

            // The account's value is shown as the note text.
            val note = it.value

            if (note.isNotBlank()) {
                (findCachedView(R.id.etNote) as AppCompatEditText).setText(note)
                (findCachedView(R.id.llNote) as CardView).visibility = View.VISIBLE
                // Links are added only in read-only mode, where the note is not being typed into.
                if (!editable) Linkify.addLinks(
                    findCachedView(R.id.etNote) as AppCompatEditText,
                    Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS
                )
            } else {
                (findCachedView(R.id.llNote) as CardView).visibility =
                    if (editable) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Only hands the account to the view model; the views are not rebound here.
     */
    fun updateAccount(account: VaultAccount) {
        accountViewModel.loadAccount(account)
    }

    /**
     * Mirrors tag check-box changes onto the current account by tag name.
     */
    private val tagChangeListener = object : TagCheckListener {
        override fun onTagChecked(checked: Boolean, tag: Tag) {
            val currentAccount: VaultAccount = account
            if (checked) {
                currentAccount.addTag(tag.name)
            } else {
                currentAccount.removeTag(tag.name)
            }
        }
    }

    /**
     * Persists the edited account in a fixed order: queue a domain check, record history, update
     * timestamps against originalAccount, save, then set RESULT_SAVED. modifiedAt defaults to the
     * current GMT timestamp.
     */
    fun saveChanges(modifiedAt: String = DateHelper.currentTimestampGmt()) {
        if (accountViewModel.isDeleted()) return  // deleted on this screen: leaving it saves nothing back
        DomainMappingRepo.enqueueDomainCheck(applicationContext, accountViewModel.editedAccount.domain)
        accountViewModel.recordHistory()
        account.updateTimestampsForChanges(accountViewModel.originalAccount, modifiedAt)
        accountViewModel.saveAccount()
        setResultSaved()
    }

    /**
     * In read-only mode, a blank note hides the card. A filled note drops its hint and key
     * listener so it cannot be typed into, yet stays selectable. In editable mode the note is
     * simply enabled.
     */
    fun updateNoteVisibility(editable: Boolean) {
        if (!editable) {
            val note = account.value
            if (note.isBlank()) {
                (findCachedView(R.id.llNote) as CardView).visibility = View.GONE
            } else {
                (findCachedView(R.id.etNote) as AppCompatEditText).hint = ""
                (findCachedView(R.id.etNote) as AppCompatEditText).setKeyListener(null)
                (findCachedView(R.id.llNote) as CardView).visibility = View.VISIBLE
                (findCachedView(R.id.etNote) as AppCompatEditText).setTextIsSelectable(true)
            }
        } else {
            (findCachedView(R.id.etNote) as AppCompatEditText).isEnabled = editable
        }
    }

    /**
     * Confirming runs onDeleteConfirmed and then deleteAccount. The negative button has no
     * listener, so it only closes the dialog, and tapping outside also cancels it.
     */
    private fun showDeleteDialog() {
        val dialog: AlertDialog.Builder = AlertDialog.Builder(this)
        dialog.setTitle(2131886409)
        dialog.setCancelable(true)
        dialog.setMessage(2131886650)
        dialog.setPositiveButton(
            getString(2131886649),
            { dialog, which: Int ->
                onDeleteConfirmed(this, dialog, which)
            })
        dialog.setNegativeButton(
            com.lanretro.idsc.api.R.string.cancel, null
        )
        dialog.show()
    }

    /**
     * The account is captured first so its domain can still be tracked after deletion. The result
     * is set before onBackPressed closes the screen, so the caller receives RESULT_DELETED.
     */
    private fun deleteAccount() {
        val currentAccount = account
        accountViewModel.deleteAccount()
        Tracking.trackCredentialsDeleted(currentAccount.domain)
        setResultDeleted()
        onBackPressed()
    }

    /**
     * Uses the same "extra_account_id" key that createIntent and loadAccountFromIntent use.
     */
    fun setResultDeleted() {
        Intent().apply {
            putExtra(
                "extra_account_id", account.accountId
            )
        }.also {
            setResult(RESULT_DELETED, it)
        }
    }

    fun setResultSaved() {
        Intent().apply {
            putExtra(
                "extra_account_id", account.accountId
            )
        }.also {
            setResult(RESULT_SAVED, it)
        }
    }

    /**
     * The translucent-status flag is cleared and system bar background drawing is enabled, because
     * statusBarColor only takes effect with that flag set.
     */
    @Suppress("DEPRECATION")
    fun setStatusBarColor(color: Int) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }


    /**
     * While the keyboard is visible, the bottom bar is hidden and the container loses its bottom
     * padding. When the keyboard closes, the bar returns and the padding is restored so the bar
     * does not cover content.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            (findCachedView(R.id.bottomBar) as BottomBarView).visibility = View.GONE
            (findCachedView(R.id.container) as FrameLayout).setPadding(0, 0, 0, 0)
        } else {
            (findCachedView(R.id.bottomBar) as BottomBarView).visibility = View.VISIBLE
            (findCachedView(R.id.container) as FrameLayout).setPadding(
                0,
                0,
                0,
                // bottom bar height
                resources.getDimensionPixelOffset(2131165317)
            )
        }
    }

    override fun getBottomBar(): BottomBarView {
        return findCachedView(R.id.bottomBar) as BottomBarView
    }

    /**
     * The attachment accessors below return the single adapter, item list and views held by this
     * activity.
     */
    override fun getAdapter(): FastAdapter<FileItem> {
        return fileAdapter
    }

    override fun getFileItems(): ItemAdapter<FileItem> {
        return fileItems
    }

    override fun getRecyclerView(): RecyclerView {
        return attachmentRecyclerView
    }

    override fun getCardView() = attachmentContainer

    override fun onDeleteRequested() {
        showDeleteDialog()
    }

    /**
     * Every activity result is forwarded to the attachment handling after the superclass sees it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onAttachmentResult(this, requestCode, resultCode)
    }

    @Suppress("DEPRECATION")
    fun loadAccountFromIntent() {
        // A missing extra makes this the string "null", because toString on a null value returns
        // "null".
        val accountId = intent?.extras?.get("extra_account_id").toString()
        // The view model is scoped to this activity, so it survives configuration changes and the
        // factory is used only when none exists yet.
        accountViewModel = ViewModelProviders.of(
            this,
            AccountViewModelFactory(accountId)
        ).get(AccountViewModel::class.java)
        account = accountViewModel.editedAccount
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Goes through the setContentView override below, which wraps the subclass layout.
        setContentView(getLayoutResId())

        loadAccountFromIntent()
        // Must be set before configureForm, which attaches domainWatcher only when the stored
        // label is blank.
        hasName = accountViewModel.editedAccount.label.isNotBlank()
        configureForm(accountViewModel.editedAccount)
        initViews()
        setupListeners()

        val rootView = findCachedView(R.id.rootView) as CoordinatorLayout
        val keyboardVisibilityDetector = KeyboardVisibilityDetector(rootView, this)
        keyboardVisibilityDetector.registerLayoutListener()

        // initialize and the attachment click listener run last, after the bottom bar and
        // attachment views exist.
        initialize(this)

        if (BooleanConstants.TRUE) getBottomBar().setAddAttachmentClickListener { view ->
            onAttachClick(
                this, view
            )
        }
    }

    /**
     * Inflates a wrapping layout, then inflates the subclass layout into its container, so screen
     * content sits inside the same frame as the bottom bar.
     */
    override fun setContentView(layoutResId: Int) {
        val fullView: View =
            layoutInflater.inflate(2131558704, null)
        val activityContainer =
            fullView.findViewById<View>(com.google.android.material.R.id.container) as FrameLayout
        layoutInflater.inflate(layoutResId, activityContainer, true)
        super.setContentView(fullView)
    }

    /**
     * The first lookup for an id calls findViewById, and later lookups return the cached view for
     * the rest of the activity's life.
     */
    open fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun getViewModel(): AccountViewModel {
        return accountViewModel
    }

    fun getSelectedAuthenticator(): Authenticator2? {
        return accountViewModel.getSelectedAuthenticator()
    }

    override fun getCurrentAccount(): VaultAccount = account

    /**
     * Maps a null history list to an empty list so observers never receive null.
     */
    override fun getHistoryLiveData(): LiveData<List<Credential>> {
        return Transformations.map(accountViewModel.getAccountHistory()) { it.orEmpty() }
    }

    // Copies the form fields into the current account; a valid e-mail typed as username is stored as e-mail
    fun readAccountFromInputs(): VaultAccount {
        val currentAccount = account
        // In read-only mode the fields are not read, and the account is returned unchanged.
        if (!editable) return currentAccount

        // When no name was typed, the label is stored empty, matching nameWatcher's reset.
        val label = if (hasName) (findCachedView(R.id.tetName) as TitledEditText).text.trim() else ""
        currentAccount.label = label

        val domainFieldContent = (findCachedView(R.id.tetWebsite) as TitledEditText).text.trim()
        currentAccount.domain = DomainUtils.getTld(domainFieldContent)

        val email = (findCachedView(R.id.tetEmail) as TitledEditText?)?.text?.trim()
        if (!email.isNullOrBlank() && EmailValidator.isValidEmail(email)) {
            currentAccount.email = email
            currentAccount.username = (
                (findCachedView(R.id.tetUsername) as TitledEditText?)?.text?.trim() ?: ""
            )
        } else {
            val username = (findCachedView(R.id.tetUsername) as TitledEditText?)?.text?.trim()
            if (!username.isNullOrBlank() && EmailValidator.isValidEmail(username)) {
                currentAccount.username = ""
                currentAccount.email = username
            } else {
                currentAccount.email = ""
                currentAccount.username = username ?: ""
            }
        }

        // The password is stored untrimmed, unlike the other fields.
        currentAccount.password = (findCachedView(R.id.tetPassword) as TitledEditText?)?.text ?: ""
        currentAccount.updateValue((findCachedView(R.id.etNote) as AppCompatEditText).text.toString())
        return account
    }

    /**
     * Checks every field instead of stopping at the first failure. Name and password are required,
     * while website and e-mail are checked only when filled.
     */
    fun validateInputs(): Boolean {
        var isValid = true

        val nameView = findCachedView(R.id.tetName) as TitledEditText?
        val name = nameView?.text
        if (name.isNullOrBlank()) {
            nameView?.setError(2131886928)
            nameView?.requestFocus()
            isValid = false
        }

        val websiteView = findCachedView(R.id.tetWebsite) as TitledEditText?
        val website = websiteView?.text
        if (!website.isNullOrBlank() && DomainNormalizer.getTopPrivateDomain(website) == null) {
            websiteView?.setError(2131886676)
            // Focus goes only to the first failing field. For example, with the website invalid
            // and the password empty, both show errors but the website gets focus.
            if (isValid) websiteView?.requestFocus()
            isValid = false
        }

        val passwordView = findCachedView(R.id.tetPassword) as TitledEditText?
        val password = passwordView?.text
        if (password.isNullOrBlank()) {
            passwordView?.setError(2131887171)
            if (isValid) passwordView?.requestFocus()
            isValid = false
        }

        val emailView = findCachedView(R.id.tetEmail) as TitledEditText?
        val email = emailView?.text
        if (!email.isNullOrBlank() && !EmailValidator.isValidEmail(email)) {
            emailView?.setError(2131886688)
            if (isValid) emailView?.requestFocus()
            isValid = false
        }

        // At most one analytics event is sent per failed validation, however many fields failed.
        if (!isValid)
            AnalyticsTracker.getInstance().track(Tracking.credentialsErrors)

        return isValid
    }

    companion object {
        /**
         * Result codes passed to setResult by setResultDeleted and setResultSaved.
         */
        const val RESULT_DELETED = 7294
        const val RESULT_SAVED = 5467

        const val REQUEST_CODE_EDIT = 854
        const val REQUEST_CODE_ATTACHMENT = 8888

        val TAG = AccountBaseActivity::class.simpleName

        /**
         * A null account puts a null extra, which loadAccountFromIntent later reads as "null".
         */
        fun <T: AccountBaseActivity> createIntent(
            activity: Activity, account: VaultAccount?, activityClass: Class<T>
        ): Intent {
            val intent = Intent(activity, activityClass)
            intent.putExtra(
                "extra_account_id", account?.accountId
            )
            return intent
        }

        /**
         * Launches from either an Activity or a Fragment. A fragment with no activity launches
         * nothing, and any other caller type is ignored.
         */
        fun <T: AccountBaseActivity> launchForResult(
            caller: Any, account: VaultAccount?, requestCode: Int, clazz: Class<T>
        ) {
            when (caller) {
                is Activity -> {
                    LockAppCompatActivity.launchActivityForResult(
                        caller, createIntent(caller, account, clazz), requestCode
                    )
                }
                is Fragment -> {
                    val activity = caller.activity
                    if (activity != null) {
                        LockAppCompatActivity.launchFragmentForResult(
                            caller,
                            createIntent(activity, account, clazz),
                            requestCode
                        )
                    }
                }
                else -> {

                }
            }
        }

        /**
         * Toggles the favorite flag and its icon, and stamps timestamps.isFavorite with the
         * current GMT time in both directions. A null account only resets the icon to
         * not-favorite.
         */
        private fun onFavoriteClick(
            account: VaultAccount?,
            activity: AccountBaseActivity,
            it: View
        ) {
            if (account != null) {
                if (account.isFavorite) {
                    account.isFavorite = false
                    (activity.findCachedView(R.id.ivFavorite) as ImageView?)?.setImageDrawable(
                        IconUtils.getDrawableById(
                            activity, 2131231069
                        )
                    )
                } else {
                    account.isFavorite = true
                    (activity.findCachedView(R.id.ivFavorite) as ImageView?)?.setImageDrawable(
                        IconUtils.getDrawableById(
                            activity, 2131231070
                        )
                    )
                }
            } else {
                (activity.findCachedView(R.id.ivFavorite) as ImageView?)?.setImageDrawable(
                    IconUtils.getDrawableById(
                        activity, 2131231069
                    )
                )
            }
            val updatedAt = DateHelper.currentTimestampGmt()
            account?.timestamps?.isFavorite = updatedAt
        }

        /**
         * The dialog and button arguments are not used; confirming always deletes.
         */
        private fun onDeleteConfirmed(activity: AccountBaseActivity, dialog: DialogInterface, which: Int) {
            activity.deleteAccount()
        }

        /**
         * Forwards the bottom bar's attach tap to the attachment handling, with the activity as
         * context.
         */
        private fun onAttachClick(
            activity: AccountBaseActivity,
            view: View
        ) {
            activity.onAddAttachmentClicked(activity)
        }

    }
}
