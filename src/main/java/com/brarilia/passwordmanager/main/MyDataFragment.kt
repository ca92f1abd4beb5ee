/*
 * Shows the vault home screen as a list of password, note and wallet entries with badge counts,
 * and opens the matching list fragment through the tab navigator on tap. onViewCreated reads the
 * vault key from the arguments, builds the list from VaultManager counts, then keeps the badges
 * current by observing the view model's accounts, notes and cards. The upgrade options menu is
 * shown only while the view model's proBenefits reports false. The fragment also offers biometric
 * unlock setup through snackbars. When the user is sent to the system security settings, a flag in
 * the view model makes onResume re-check biometrics once on return.
 */
package com.brarilia.passwordmanager.main

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.authenticator.presenter.LifecycleCallbacks
import app.biometric.BiometricUtils2
import app.crypto.keystore.KeyStoreManager
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.accounts.fragments.AccountListFragment
import com.brarilia.passwordmanager.activities.FtuActivity
import com.brarilia.passwordmanager.adapters.FeatureAdapter
import com.brarilia.passwordmanager.licensing.LicensingTracking
import com.brarilia.passwordmanager.licensing.activities.ProLandingActivity
import com.brarilia.passwordmanager.main.viewmodels.VaultDataViewModel
import com.brarilia.passwordmanager.notes.NoteListFragment
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.AutofillSetupHelper
import com.brarilia.passwordmanager.wallet.fragments.WalletFragment
import com.google.android.material.snackbar.Snackbar
import com.lanretro.vault.VaultManager
import kotlinx.android.synthetic.main.fragment_features.*
import prefs.ActivityNavigator
import settings.SettingsStore
import widget.CustomSnackbar

class MyDataFragment : BaseMainFragment(), LifecycleCallbacks{

    /**
     * Kept as fields so the LiveData observers can change their badge counts in place and then
     * refresh the matching adapter position.
     */
    private var notesItem: DrawerItem? = null
    private var passwordsItem: DrawerItem? = null
    private var walletItem: DrawerItem? = null

    private var snackbar: Snackbar? = null
    /**
     * The two-button bar from showActionSnackbar; dismissed when an action runs or on return from
     * settings.
     */
    private var currentBar: CustomSnackbar? = null

    /**
     * Set in onViewCreated, which runs before onResume, so checkFingerprintOnResume can read it.
     */
    private lateinit var viewModel: VaultDataViewModel

    private var featuresAdapter: FeatureAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The menu starts hidden and is only turned on by the proBenefits observer in
        // onViewCreated.
        setHasOptionsMenu(false)

        return inflater.inflate(R.layout.fragment_features, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.options_menu, menu)

        val item = menu.findItem(R.id.licensing)
        // The upgrade button lives in the menu item's action view, so its click is wired here
        // rather than in onOptionsItemSelected.
        item?.actionView?.findViewById<Button>(R.id.upgradeButton)?.setOnClickListener {
            LicensingTracking.trackGetProClicked("Home screen")
            ProLandingActivity.start(requireActivity())
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onResume(){
        super.onResume()
        checkFingerprintOnResume()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        navigator?.onTabRootFragmentCreated()
    }

    override fun onHostBackPressed() {
        navigator?.clearBackStack()
    }

    override fun onHostNavigateUp() {
        navigator?.navigateUp()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireActivity() as AppCompatActivity).supportActionBar?.setTitle(R.string.my_stuff)
        viewModel = ViewModelProvider(this).get(VaultDataViewModel::class.java)
        // Reads the key stored by newInstance; the cast throws if the fragment was created without
        // that argument.
        viewModel.key = arguments?.get("extra_key") as String

        setupFeaturesList()

        val proBenefits = viewModel.proBenefits
        // Drops any observers already bound to this view owner so only the one below is attached.
        proBenefits.removeObservers(viewLifecycleOwner)
        proBenefits.observe(viewLifecycleOwner) {
            if (it != null) {
                // true hides the upgrade menu and false shows it; a null value leaves the menu as
                // it is.
                setHasOptionsMenu(!it)
            }
        }

        if(BiometricUtils2.shouldShowBiometricPrompt(requireContext())){
            showFingerprintSetupPrompt()
        }

        // Checked once here with the stored login count, and again on every accounts emission in
        // observeViewModel.
        showFtuIfNeeded(VaultManager.getInstance().loginCount)
        observeViewModel(viewModel)
    }

    private fun observeViewModel(viewModel: VaultDataViewModel) {
        // The indexes 1, 2 and 3 passed to notifyItemChanged must match the positions given in
        // setupFeaturesList, or the wrong row is redrawn.
        viewModel.accounts.observe(viewLifecycleOwner) { accounts ->
            passwordsItem?.badgeCount = accounts.size
            featuresAdapter?.notifyItemChanged(1)
            showFtuIfNeeded(accounts.size)
        }
        viewModel.notes.observe(viewLifecycleOwner) { notes ->
            notesItem?.badgeCount = notes.size
            featuresAdapter?.notifyItemChanged(2)
        }
        viewModel.cards.observe(viewLifecycleOwner) { cards ->
            walletItem?.badgeCount = cards?.size
            featuresAdapter?.notifyItemChanged(3)
        }
    }

    private fun checkFingerprintOnResume() {
        // securitySettingsOpened is set just before the security settings are opened. It is
        // cleared here so the check runs once per return from settings.
        if (viewModel.securitySettingsOpened) {
            viewModel.securitySettingsOpened = false
            currentBar?.dismiss()
            // Biometrics now available means the user finished setup, so the key state is read;
            // otherwise the setup prompt is shown again.
            if(BiometricUtils2.isBiometricAvailable(requireContext())) {
                updateFingerprintState()
            }else{
                showFingerprintSetupPrompt()
            }
        }
    }

    private fun setupFeaturesList() {
        val items = mutableListOf<DrawerItem>()
        // Fills position 0 so the three feature entries land at 1, 2 and 3.
        items.add(DrawerItem("", 0))

        // Starting badge counts come from VaultManager; the observers replace them once the view
        // model emits.
        passwordsItem = DrawerItem(getString(R.string.passwords_title), R.drawable.ic_password, { openAccounts() }, VaultManager.getInstance().loginCount)
        notesItem  = DrawerItem(getString(R.string.notes), R.drawable.ic_note, { openNotes() }, VaultManager.getInstance().noteCount)
        walletItem = DrawerItem(getString(R.string.wallet), R.drawable.ic_wallet_cc, { openWallet() }, VaultManager.getInstance().creditCardCount)

        // Each add index equals the current list size, so the entries are appended in this order.
        passwordsItem?.let { items.add(1, it) }
        notesItem?.let { items.add(2, it) }
        walletItem?.let { items.add(3, it) }

        featuresAdapter = FeatureAdapter(requireContext(), items)
        // Needs the inflated view for the synthetic featuresRecyclerView, which is why this runs
        // from onViewCreated.
        featuresRecyclerView.adapter = featuresAdapter
    }

    private fun showFtuIfNeeded(validAccounts: Int) {
        // Starts the first-time flow only when init is not skipped, at least one account exists
        // and the autofill helper asks for the prompt; for example, 0 accounts never starts it.
        if (!PManagerApplication.instance.isSkipInit() && validAccounts != 0 && AutofillSetupHelper.instance.shouldShowAutofillPrompt(requireActivity())) {
            FtuActivity.start(requireActivity(), viewModel.key, 142)
        }
    }

    private fun showFingerprintSetupPrompt() {
        // Nothing is shown if biometric unlock is already on, or if the device neither has
        // biometrics available nor supports them.
        if (!SettingsStore.isBiometricUnlockEnabled()) {

            if (BiometricUtils2.isBiometricAvailable(requireContext())) {
                // Biometrics are ready, so the enable action reads the key state directly.
                showActionSnackbar(R.string.snackbar_fingerprints_available_label, action = {
                    currentBar?.dismiss()
                    updateFingerprintState()
                }, secondaryAction = {
                    dismissFingerprintBar()
                })
            } else if (BiometricUtils2.isBiometricSupported(requireContext())) {
                // Supported but not set up: the enable action sends the user to the system
                // security settings.
                showActionSnackbar(R.string.snackbar_fingerprints_not_condfigured_label, action = {
                    // checked again in onResume after returning from the security settings
                    viewModel.securitySettingsOpened = true
                    ActivityNavigator.tryStartActivity(requireContext(), Intent(Settings.ACTION_SECURITY_SETTINGS))
                }, secondaryAction = {
                    dismissFingerprintBar()
                })
            }
        }
    }

    private fun dismissFingerprintBar() {
        currentBar?.dismiss()
        // Records the user's Later choice through AppPreferences.
        AppPreferences.setShowBiometricDialog(context, true)
    }

    private fun updateFingerprintState() {
        // Biometric unlock counts as enabled only when the keystore returns a non-empty key; a
        // null or empty key stores false and shows the long message with a retry action.
        val key = KeyStoreManager.getKey(null)
        val fingerPrintStatus = !TextUtils.isEmpty(key)
        SettingsStore.setBiometricUnlockEnabled(fingerPrintStatus)
        showFingerprintStatus(fingerPrintStatus)
        Tracking.trackFingerprintUnlockEnabled(fingerPrintStatus)
    }

    private fun showFingerprintStatus(enabled: Boolean) {
        if (enabled) {
            showSnackbar(R.string.snackbar_fingerprints_enabled_label, Snackbar.LENGTH_SHORT)
        } else {
            // The retry action calls updateFingerprintState again, which can show this same
            // snackbar once more if the key is still empty.
            showSnackbar(R.string.snackbar_fingerprints_not_configured_label, Snackbar.LENGTH_LONG, {
                updateFingerprintState()
            })
        }
    }

    private fun showSnackbar(message: Int, duration: Int = Snackbar.LENGTH_INDEFINITE, action: (() -> Unit)? = null) {
        // The LENGTH_LONG passed to make is replaced by setDuration, so the caller's duration
        // wins, indefinite by default.
        snackbar = Snackbar.make(snackBarContainer, getString(message), Snackbar.LENGTH_LONG).setDuration(duration)
        if (action != null && snackbar != null) {
            // Every action snackbar uses the enable label, whatever the action does.
            snackbar?.setAction(getString(R.string.snackbar_enable_label)) { action() }
        }
        snackbar?.show()
    }

    private fun showActionSnackbar(descriptionRes: Int,
                                   duration: Int = Snackbar.LENGTH_INDEFINITE,
                                   action: (() -> Unit)? = null,
                                   secondaryAction: (() -> Unit)? = null ) {

        val layout = snackBarContainer
        val description = getString(descriptionRes)
        val actionRes = getString(R.string.snackbar_enable_label)

        // The safe call leaves currentBar null if CustomSnackbar.make returns null, so later
        // dismiss calls do nothing.
        currentBar = CustomSnackbar.make(layout, description, duration, action, actionRes, secondaryAction = secondaryAction, secondaryActionRes = getString(R.string.later))?.apply {
            show()
        }
    }

    private fun openWallet() {
        // All three open methods push onto the same MY_DATA_TAB_STACK, so back navigation returns
        // to this list.
        navigator?.showFragment(WalletFragment.newInstance(), "MY_DATA_TAB_STACK",
                "TAG_NOTE_LIST_FRAGMENT")
    }

    private fun openNotes() {
        // The note and account lists get the vault key this fragment received; the wallet is
        // created without it.
        navigator?.showFragment(NoteListFragment.newInstance(viewModel.key), "MY_DATA_TAB_STACK",
                "TAG_NOTE_LIST_FRAGMENT")
    }

    private fun openAccounts() {
        navigator?.showFragment(AccountListFragment.newInstance(viewModel.key), "MY_DATA_TAB_STACK",
                "TAG_ACCOUNT_LIST_FRAGMENT")
    }

    companion object {
        val TAG: String = MyDataFragment::class.java.simpleName

        /**
         * Stores the key under extra_key, the name onViewCreated reads it back from.
         */
        fun newInstance(mainKey: String): MyDataFragment {
            val fragment = MyDataFragment()

            val bundle = Bundle()
            bundle.putString("extra_key", mainKey)
            fragment.arguments = bundle
            return fragment
        }
    }
}
