/*
 * Lets the user enter a new authenticator (service, username, secret key) or view a stored one
 * together with the vault account linked to it. The arguments choose the mode: an
 * extra_authenticator_id loads the stored entry, and without one the key field gets a formatting
 * watcher and the username is prefilled. The fragment-scoped ManualAuthenticatorViewModel finds,
 * formats and adds authenticators and is given this fragment as its view. The activity-scoped
 * AuthenticatorViewModel loads links and records them. Saving starts from the toolbar item:
 * validate the key, build an Authenticator2 and pass it to handleDuplicate, whose outcome arrives
 * through one of the three ListenerCallback overrides.
 */
package com.brarilia.passwordmanager.authenticator.fragments

import app.account.VaultAccount
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authenticator.accToAuth.viewModels.AuthenticatorViewModel
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.IconUtils
import app.image.GlideImageLoader
import app.image.ImageLoadCallback
import kotlinx.android.synthetic.main.fragment_link_account.*
import app.listener.ListenerCallback
import app.authenticator.model.Authenticator2
import auth.otp.TotpGenerator
import ui.authenticator.AccountsToAuthFragment
import app.authenticator.viewmodel.ManualAuthenticatorViewModel

class LinkAccountFragment : Fragment(), ListenerCallback {
    /**
     * Assigned in initViewModels during onCreateView, so onOptionsItemSelected and the view-setup
     * methods rely on the view having been created first.
     */
    lateinit var viewModel: ManualAuthenticatorViewModel
    lateinit var linkViewModel: AuthenticatorViewModel
    /**
     * Stays null unless the arguments carry extra_menu_id, and then onCreateOptionsMenu leaves the
     * menu as it is.
     */
    var menuItemId: Int? = null

    private var toolbarColor = IconUtils.getColorById(PManagerApplication.instance, R.color.red_default)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment receives no onCreateOptionsMenu or onOptionsItemSelected
        // callbacks.
        setHasOptionsMenu(true)
    }
    
    @SuppressLint("ResourceType")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menuItemId?.let {
            // Clearing first removes any items already in the menu, so only the items from the
            // given resource are shown.
            menu.clear()
            inflater.inflate(it, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = false
        // The add item saves only when trackingEnabled is set. An invalid key still consumes the
        // click (result true), so nothing else handles it.
        if (viewModel.trackingEnabled && item.itemId == R.id.action_add_account) {
            if (validateInputs()) {
                viewModel.handleDuplicate(buildAuthenticator())
            }
            result = true
        } else {
            result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_link_account, container, false)
        // This must run before onViewCreated, because loadAuthenticator and setupKeyWatcher both
        // use viewModel.
        initViewModels()
        // determine the mode in which this fragment has been called
        menuItemId = arguments?.takeIf { it.containsKey("extra_menu_id") }?.getInt("extra_menu_id")
        arguments?.let {
            // When arguments exist, the colour is read from extra_toolbar_color, and getInt yields
            // 0 if that key is absent.
            toolbarColor = it.getInt("extra_toolbar_color")
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // an existing authenticator is shown when its id is passed, otherwise a new one is entered
        arguments?.getString("extra_authenticator_id")?.apply {
            loadAuthenticator(this)
            setToolbarTitle(R.string.aa_auth_manual_title)
        } ?: run {
            setupKeyWatcher()
            prefillUsername()
            setToolbarTitle(R.string.password_hint)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setToolbarTitle(titleResource: Int) {
        activity?.findViewById<Toolbar>(R.id.toolbar)?.setTitle(titleResource)
    }

    private fun initViewModels() {
        // Scoped to the activity, so fragments asking the activity's provider get this same
        // instance.
        linkViewModel = ViewModelProvider(requireActivity()).get(AuthenticatorViewModel::class.java)
        viewModel = ViewModelProvider(this).get(ManualAuthenticatorViewModel::class.java).apply {
            view = this@LinkAccountFragment
            // A missing flag or missing arguments gives false, and toolbar saving is then off.
            trackingEnabled = arguments?.getBoolean("extra_handle_toolbar_clicks")?: false
            domain = arguments?.getString("extra_requesting_domain")
        }
    }

    fun setupLinkAction(authenticatorId: String) {
        // since there are no linked accounts, initialize the "Link Account" section
        setLinkedState(false)
        // Opens the account picker with no account id, because nothing is linked yet.
        ivLinkAccount.setOnClickListener{
            openAccountsToAuth(authenticatorId)
        }
    }

    fun setupKeyWatcher() {
        tetKey.setTextWatcher(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Holds the last formatted text. Assigning tetKey.text below fires this watcher again,
            // and the equality check against lastText ends that second pass instead of formatting
            // forever.
            var lastText = ""
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isNotEmpty() && !s.toString().equals(lastText)) {
                        lastText = viewModel.formatSecret(s.toString())
                        // remember curret cursor position so we can adjust it after we update content
                        val cursorPosition = if (tetKey.selectionStart == tetKey.text?.length) {
                            // either original cursor was at the end
                            lastText.length
                        } else {
                            // or in the middle
                            tetKey.selectionStart
                        }
                        tetKey.text = lastText
                        tetKey.setSelection(cursorPosition)
                    }
                }
            }
        })
    }
    fun setLinkedState(linked: Boolean) {
        // Exactly one of the two cards is visible at a time.
        cardView_linked_items.visibility =  if (linked) View.VISIBLE else View.GONE
        cardView_no_linked_items.visibility =  if (linked) View.GONE else View.VISIBLE
    }

    fun validateInputs(): Boolean {
        var result = false
        try {
            // A key counts as valid only if TotpGenerator can produce a code from it. Any
            // exception marks the field with an error and returns false.
            TotpGenerator(tetKey.text).generate()
            result = true
        } catch (e: Exception) {
            tetKey.setError(R.string.totp_invalid_key)
        }
        return result
    }

    fun loadAuthenticator(authenticatorId: String) {
        // If no authenticator is found the fields stay as they are, but the linked-account lookup
        // below still runs. A found key is set and then hidden.
        viewModel.findAuthenticator(authenticatorId)?.apply {
            tetService.text = this.service
            tetUsername.text = this.username
            tetKey.text = this.key
            tetKey.visibility = View.GONE
        }
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed. Each emission
        // shows the linked account, or the link action when it is null.
        linkViewModel.loadLinkedAccount(authenticatorId).observe(
                viewLifecycleOwner, Observer<VaultAccount> { vaultAccount ->
            vaultAccount?.apply {
                bindAccount(this, authenticatorId)
            } ?: run {
                setupLinkAction(authenticatorId)
            }
        })
    }

    // called when an account was found to be linked with this authenticator
    fun bindAccount(vaultAccount: VaultAccount, authenticatorId: String) {
        // account is linked: show the appropriate UI
        setLinkedState(true)

        accountLisItemLabel.text = vaultAccount.key
        accountListItemUsername.text = vaultAccount.email
        // substring(0, 1) requires a key at least one character long.
        listItemErrorIcon.text = vaultAccount.key.substring(0, 1).toUpperCase()
        listItemErrorIcon.setBackgroundColor(
                IconUtils.pickColorForDomain(requireContext(), vaultAccount.key))
        // The icon stays hidden until Glide reports a ready bitmap, so the letter badge shows in
        // the meantime or on failure.
        icon.visibility = View.INVISIBLE
        ivEditLink.setOnClickListener{
            // Unlike setupLinkAction, this passes the current account's id along.
            openAccountsToAuth(authenticatorId, vaultAccount.accountId)
        }

        // With no activity, no icon is loaded and the icon stays invisible.
        activity?.let {
            val loader = GlideImageLoader(it)
            loader
                    .setUrl(AppUtils.getIconUrl(vaultAccount.domain))
                    .setCallback(object : ImageLoadCallback {
                        override fun onResourceReady(bitmap: Bitmap?) {
                            icon.visibility = View.VISIBLE
                        }

                        override fun onLoadFailed() {
                            icon.visibility = View.INVISIBLE
                        }
                    })
                    .loadInto(icon)
        }
    }

    fun openAccountsToAuth(
            authenticatorId: String,
            accountId: String = ""
    ) {
        // Uses the current text of the service and username fields, so unsaved edits are carried
        // over.
        val accountsToAuthFragment = AccountsToAuthFragment.newInstance(
                authenticatorId,
                false,
                tetService.text,
                tetUsername.text,
                accountId,
                toolbarColor
        )

        // The back-stack entry is named with this fragment's TAG, so Back returns here.
        requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_content, accountsToAuthFragment, AccountsToAuthFragment.TAG)
                .addToBackStack(TAG)
                .commit()
    }

    fun prefillUsername() {
        // When the fragment is detached (context null), the username field is left untouched.
        context?.let {
            tetUsername.text = viewModel.getMostUsedUsername(it)
        }
    }

    override fun onNoDuplicate(authenticator: Authenticator2) {
        // The entry is stored before its recordId is linked and reported.
        viewModel.addAuthenticator(authenticator)
        returnAuthenticatorId(authenticator.recordId)
    }

    override fun onDifferentKeyFound(authenticator: Authenticator2) {
        // The user must confirm. Confirming does the same as onNoDuplicate, and Cancel closes the
        // dialog without saving.
        AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.aa_remove_token_header)
            setCancelable(true)
            setMessage(R.string.aa_remove_token_message)
            setPositiveButton(getString(R.string.aa_remove_token_confirm)) {
                _, _ ->
                viewModel.addAuthenticator(authenticator)
                returnAuthenticatorId(authenticator.recordId)
            }
            setNegativeButton(R.string.cancel, null)
        }.show()
    }

    /**
     * With a null recordId nothing is linked, but a host implementing AuthenticatorLinkListener
     * is still notified.
     */
    override fun returnAuthenticatorId(recordId: String?) {
        if (recordId != null) {
            linkViewModel.linkAuthenticator(recordId)
        }
        activity?.apply {
            // The smart cast after the is check is what gives access to onAccountLinked.
            if (this is AuthenticatorLinkListener) {
                this.onAccountLinked(recordId)
            }
        }
    }

    override fun onDuplicateFound() {
        // This only informs the user, and nothing is added or linked.
        AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.aa_error)
            setCancelable(true)
            setMessage(R.string.aa_too_many_tokens)
            setPositiveButton(getString(R.string.ok), null)
        }.show()
    }

    fun buildAuthenticator(): Authenticator2 {
        // Builds a new object each call from the current field texts.
        return Authenticator2().apply {
            updateService(tetService.text)
            updateUsername(tetUsername.text)
            updateKey(tetKey.text)
        }
    }

    companion object {
        /**
         * Used as the back-stack name in openAccountsToAuth and returned by the tag getter.
         */
        var TAG = LinkAccountFragment::class.java.simpleName
        val tag: String get() = TAG
    }

}
