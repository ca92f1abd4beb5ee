/*
 * Runs the main screen after unlock: a bottom navigation bar switches tabs, a side drawer shows
 * the user profile, license state and app actions, and a toolbar toggle opens that drawer.
 * onCreate must first load the encryption key into the view model, then build the drawer, which
 * reads the profile from that view model, and then the toolbar, which creates the drawer toggle.
 * Fragments reach the activity through the NavigationHost callbacks, and the view model does all
 * fragment stacking on the activity's fragment manager. The exit flag and the account-list flag
 * carry state between lifecycle callbacks, and the event bus is registered only from onResume to
 * onPause.
 */
package com.brarilia.passwordmanager.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.accounts.fragments.AccountListFragment
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.authentication.trackLock
import com.brarilia.passwordmanager.events.IabError
import com.brarilia.passwordmanager.licensing.LicensingTracking
import com.brarilia.passwordmanager.licensing.activities.ProLandingActivity
import com.brarilia.passwordmanager.logout.LogoutUtils
import app.authenticator.presenter.LifecycleCallbacks
import app.authenticator.presenter.NavigationHost
import com.brarilia.passwordmanager.main.viewmodels.MainActivityViewModel
import com.brarilia.passwordmanager.services.SendFcmIdWorker
import com.brarilia.passwordmanager.services.UserStatsWorker
import com.brarilia.passwordmanager.settings.SettingsActivity
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.AppUpdateHelper
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.AutofillSetupHelper
import com.brarilia.passwordmanager.utils.LockUtils
import com.brarilia.passwordmanager.utils.migration.MigrationUtils
import com.brarilia.passwordmanager.utils.observeOnce
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomnavigation.BottomNavigationView
import crash.CrashReporter
import de.greenrobot.event.EventBus
import app.di.AppComponentHolder
import drawer.DrawerBuilder
import util.HtmlUtils
import java.lang.ref.WeakReference
import java.util.Calendar
import app.crypto.keystore.KeyStoreManager
import com.brarilia.oauth2.model.UserProfile
import app.rateme.RateMeManager
import app.securitystatus.AccountSecurityRecord
import settings.SettingsStore

class MainActivity : LockAppCompatActivity(),
        DrawerBuilder.OnDrawerItemClickListener, NavigationHost {

    private val TAG = MainActivity::class.simpleName

    /**
     * Set when request 143 returns RESULT_OK; onResumeFragments then pushes the account list onto
     * MY_DATA_TAB_STACK once and clears the flag.
     */
    private var shouldShowAccountList = false

    /**
     * Built in setupDrawer; the restore branch and the license observer later change its title and
     * pro button.
     */
    private lateinit var drawerLayoutBuilder: DrawerBuilder

    /**
     * Created in setupToolbar, so setUpArrowShown and onTabRootFragmentCreated only work once
     * onCreate has got that far.
     */
    private lateinit var drawerToggle: ActionBarDrawerToggle

    /**
     * Made unclickable while a license query runs and clickable again whenever proBenefits emits.
     */
    private lateinit var restorePurchaseBtn: View

    /**
     * Two-step exit flag: with the drawer closed, the first handleBackPress sets it and shows a
     * toast, and the second exits. onPause and popTab clear it, so an interrupted sequence starts
     * over.
     */
    private var backPressedOnce = false

    /**
     * Holds the encryption key, the user profile, the license repository and the fragment-stack
     * logic; initViewModel assigns it.
     */
    private lateinit var viewModel: MainActivityViewModel

    //cache to reduce findViewById cases
    private val viewCache = mutableMapOf<Int, View?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        MigrationUtils.migrateUnlockGracePeriod(this@MainActivity)
        AppUpdateHelper.checkForUpdates()
        // Must run before setupDrawer, which reads the user profile through the view model.
        initViewModel()
        setupDrawer()
        setupToolbar()

        (getCachedView(R.id.bottomNavigation) as BottomNavigationView).setOnNavigationItemSelectedListener { item ->
            viewModel.onMenuItemSelected(supportFragmentManager, item)
            // Returning false tells BottomNavigationView not to show the tapped item as selected
            // by itself; the view model handles the selection instead.
            return@setOnNavigationItemSelectedListener false
        }
        PManagerApplication.setLastActiveTime(Calendar.getInstance().timeInMillis)

        checkPlayServices()

        trackStartupStats()
        viewModel.deleteUnusedFiles()

        // A missing or null extra reads as false, so start() without the flag skips the pro
        // landing screen.
        val shouldShowProLanding = intent.getBooleanExtra("EXTRA_SHOULD_SHOW_PRO_LANDING", false)
        if (shouldShowProLanding) {
            // Posted on this thread's looper to open 500 ms later, not directly inside onCreate.
            Handler().postDelayed({ ProLandingActivity.start(this) }, 500L)
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Registering the toggle as a drawer listener keeps the indicator in step with the drawer
        // while it slides.
        drawerToggle = MainActivityDrawerToggle(this, getCachedView(R.id.drawerLayout))
        drawerToggle.isDrawerIndicatorEnabled = true
        (getCachedView(R.id.drawerLayout) as DrawerLayout).addDrawerListener(drawerToggle)
        // Matches the indicator to the drawer's current open or closed state now that the toggle
        // is registered.
        drawerToggle.syncState()
    }

    /**
     * A fragment's up request opens the side drawer instead of leaving the screen.
     */
    override fun navigateUp() {
        openDrawer()
    }

    /**
     * this method should be used instead of findViewById since using cache we avoid expensive calls !
     */
    private fun getCachedView(id: Int): View? {
        // Only non-null results are cached, so an id not found yet is looked up again on the next
        // call. restartActivity creates a new instance, which starts with an empty cache.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Drawer rows report their DrawerMenuItems position, while the restore and upgrade buttons
     * report their view ids in the same parameter. Every branch except a started restore ends by
     * closing the drawer.
     */
    override fun onDrawerItemClicked(view: View, position: Int) {
        when {
            position == DrawerMenuItems.MY_ACCOUNT.position ->
                viewModel.openBrowser(this, DrawerMenuItems.MY_ACCOUNT)

            position == DrawerMenuItems.RENEWAL_CANCEL.position ->
                viewModel.openBrowser(this, DrawerMenuItems.RENEWAL_CANCEL)

            position == DrawerMenuItems.RENEWAL_SETTINGS.position ->
                viewModel.openBrowser(this, DrawerMenuItems.RENEWAL_SETTINGS)

            position == DrawerMenuItems.CONTRACT_CANCELLATION.position ->
                viewModel.openBrowser(this, DrawerMenuItems.CONTRACT_CANCELLATION)

            // 141 is the request code that onActivityResult checks for the screenshot-prevention
            // change.
            position == DrawerMenuItems.APP_SETTINGS.position ->
                SettingsActivity.start(this, viewModel.encKey, 141)

            position == DrawerMenuItems.APP_FEEDBACK.position -> {
                Tracking.trackFeedbackSent()
                AppUtils.openPlayStoreListing(this)
            }

            // Locks the app immediately from the drawer after clearing the lock state, and records
            // the lock.
            position == DrawerMenuItems.APP_LOCK.position -> {
                LockUtils.clearAll()
                LockUtils.lockApp(this, false)
                trackLock()
            }

            position == R.id.restore_button -> {
                if (AppUtils.isNetworkAvailable()) {
                    drawerLayoutBuilder.setTitle(getString(R.string.checking_your_licenses))
                    // The answer arrives later through proBenefits, whose observer in setupDrawer
                    // resets the title and makes the button clickable again.
                    viewModel.licensingRepo.queryPurchasedSubscriptions()
                    restorePurchaseBtn.isClickable = false
                    // the drawer stays open while the licenses are checked
                    return
                } else {
                    Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_SHORT).show()
                }
            }

            position == R.id.upgrade_button -> {
                LicensingTracking.trackGetProClicked("drawer")
                ProLandingActivity.start(this)
            }
        }
        (getCachedView(R.id.drawerLayout) as DrawerLayout).closeDrawer(GravityCompat.START)
    }

    /**
     * Runs on every onResumeFragments. If the stored password-change record parses, the record and
     * the accounts LiveData go to PasswordChangeStatusAction through observeOnce; if it parses to
     * null, nothing happens.
     */
    private fun checkPasswordChangeStatus() {
        val passwordChangeRecord = AccountSecurityRecord.fromJson(
                AppComponentHolder.getAppComponent().gson, AppPreferences.getStoreChangePassword(this))
        passwordChangeRecord?.let {
            AppComponentHolder.getSessionComponent().accountsDataRepo
                    .accounts.observeOnce(this,
                            PasswordChangeStatusAction(it, this))
        }
    }

    /**
     * Builds the side drawer, binds the user profile to it and ties the pro and restore controls
     * to the license state.
     */
    private fun setupDrawer() {
        drawerLayoutBuilder = DrawerBuilder(this)
                .setLogoResId(R.drawable.app_logo)
                .setTrackingEnabled(false)
                .addDrawerItem(R.drawable.ic_myaccount_acivity, R.string.title_drawer_myaccount)
                .addDrawerItem(R.drawable.ic_cancel_contract, R.string.contract_cancel)
                .addDrawerItem(R.drawable.ic_settings, R.string.renewal_settings)
                .addDrawerItem(R.drawable.ic_renewal_cancel, R.string.brarilia_account_renawal_cancel)
                .addDrawerItem(R.drawable.ic_settings_drawer, R.string.title_drawer_settings)
                .addDrawerItem(R.drawable.ic_at_feedback, R.string.title_drawer_feedback)
                .addDrawerItem(R.drawable.ic_lock_drawer, R.string.lock)

        (getCachedView(R.id.drawerLayout) as DrawerLayout)
                .addDrawerListener(MainActivityDrawerListener())
        // initViewModel must already have run. With no profile the user is logged out and the
        // method returns before the drawer is built.
        val userProfile: UserProfile? = viewModel.userProfile

        userProfile?.let {
            bindUserProfile(it)
        } ?: run {
            LogoutUtils.logout(this, LogoutUtils.LogoutType.USER_PROFILE_ERROR)
            return
        }

        // The lookups below search the built drawer view, so they need build to have run first.
        drawerLayoutBuilder.build(getCachedView(R.id.drawerContent) as FrameLayout?)
        val proBtn = drawerLayoutBuilder.getView().findViewById<TextView>(R.id.btPwmPro)
        drawerLayoutBuilder.showEmailVerificationView(true)
        (drawerLayoutBuilder.getView().findViewWithTag(DrawerMenuItems.MY_ACCOUNT.position) as ViewGroup?)?.visibility = View.GONE
        restorePurchaseBtn = (getCachedView(R.id.drawerLayout) as DrawerLayout).findViewById(R.id.restore_button)

        val isPaidLiveData = viewModel.proBenefits
        // Dropping earlier observers for this owner leaves a single observer if setupDrawer runs
        // again.
        isPaidLiveData.removeObservers(this)
        isPaidLiveData.observe(this, object : Observer<Boolean?> {
            override fun onChanged(p: Boolean?) {
                restorePurchaseBtn.isClickable = true
                setDrawerTitle(getString(R.string.drawer_restore))
                // Both null and false count as not paid, so the pro button shows until the value
                // is true.
                if (p != true) {
                    drawerLayoutBuilder.showProButton(true)
                    proBtn.setText(HtmlUtils.fromHtml(getString(R.string.label_drawer_pwm_pro)),
                            TextView.BufferType.SPANNABLE)
                } else {
                    drawerLayoutBuilder.showProButton(false)
                    val betaText = if ("production".equals("beta", ignoreCase = true)) {
                        ""
                    } else {
                        getString(R.string.pro)
                    }
                    proBtn.setText(HtmlUtils.fromHtml(getString(R.string.label_drawer_pwm_pro) + betaText),
                            TextView.BufferType.SPANNABLE)
                }
                // The renewal and contract rows are hidden on each emission, whatever the paid
                // state is.
                val views = drawerLayoutBuilder.getView().findViewById<ViewGroup>(R.id.drawerMenuListView)
                views.findViewWithTag<View>(DrawerMenuItems.RENEWAL_CANCEL.position)?.visibility = View.GONE
                views.findViewWithTag<View>(DrawerMenuItems.RENEWAL_SETTINGS.position)?.visibility = View.GONE
                views.findViewWithTag<View>(DrawerMenuItems.CONTRACT_CANCELLATION.position)?.visibility = View.GONE
            }
        })
    }

    /**
     * Back goes to the fragment in the container, and with no fragment there nothing happens. The
     * two-step exit in handleBackPress runs only through clearBackStack.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager
                .findFragmentById(R.id.container) as LifecycleCallbacks?
        fragment?.onHostBackPressed()
    }

    /**
     * Checks run in this order: an open drawer is closed first. Otherwise the first press shows a
     * toast, and the second clears the lock state, pops the fragments, records the lock and
     * finishes.
     */
    private fun handleBackPress() {
        val drawerLayout = getCachedView(R.id.drawerLayout) as DrawerLayout
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (backPressedOnce) {
            backPressedOnce = false
            LockUtils.clearAll()
            viewModel.popBackStackTo(supportFragmentManager, null)
            trackLock()
            super.onBackPressed()
            finish()
        } else {
            backPressedOnce = true
            Toast.makeText(this, getString(R.string.message_press_again_to_exit), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openDrawer() {
        (getCachedView(R.id.drawerLayout) as DrawerLayout)
                .openDrawer(GravityCompat.START)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A settings result triggers a restart only when it carries the screenshot-prevention
        // extra.
        if (requestCode == 141 && resultCode == Activity.RESULT_OK &&
                data != null && data.hasExtra("screenshot_prevention_change_performed")) {
            restartActivity()
        }
        // Only sets a flag, because onResumeFragments runs after results are delivered and pushes
        // the fragment there.
        if (requestCode == 143 && resultCode == Activity.RESULT_OK) {
            shouldShowAccountList = true
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // Each BaseMainFragment gets this activity as its navigator when it attaches, including
        // fragments restored after recreation.
        if (fragment is BaseMainFragment) {
            fragment.navigator = this
        }
    }

    /**
     * The dialog shows only when AppUtils reports Play services missing and the status code is an
     * error the user can resolve.
     */
    private fun checkPlayServices() {
        if (!AppUtils.isPlayServicesAvailable(this)) {
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val connectionStatusCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
            if (connectionStatusCode != ConnectionResult.SUCCESS &&
                    googleApiAvailability.isUserResolvableError(connectionStatusCode)) {
                val dialog = googleApiAvailability.getErrorDialog(
                        this, connectionStatusCode, 5495)
                dialog?.show()
            }
        }
    }

    private fun restartActivity() {
        // Reuses the current intent, so its extras carry over to the new instance. Zero
        // transitions on both sides hide the swap.
        val intent = intent
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        finish()
        overridePendingTransition(0, 0)
        LockAppCompatActivity.launchActivity(this, intent)
        overridePendingTransition(0, 0)
    }

    private fun trackStartupStats() {
        // If a tracking call fails, the exception goes to the crash reporter instead of stopping
        // onCreate. Stats scheduling sits outside the try and always runs.
        try {
            observeUserData()
            Tracking.trackFingerprintUnlockEnabled(SettingsStore.isBiometricUnlockEnabled())
            // Autofill state is tracked only when the manager exists and the device supports
            // autofill.
            getSystemService(AutofillManager::class.java)?.let { autofillManager ->
                if (autofillManager.isAutofillSupported) {
                    Tracking.trackAutofillEnabled(autofillManager.hasEnabledAutofillServices())
                }
            }
            Tracking.trackInBrowserAutofillEnabled(
                    AutofillSetupHelper.canShowOverlay(this))
        } catch (e: Exception) {
            CrashReporter.getInstance().recordException(e)
        }

        UserStatsWorker.scheduleWork()
    }

    fun setUpArrowShown(shown: Boolean) {
        // Passing true hides the drawer indicator, so the toolbar shows the up arrow instead.
        drawerToggle.isDrawerIndicatorEnabled = shown.not()
    }

    private fun setDrawerTitle(title: String) {
        drawerLayoutBuilder.setTitle(title)
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this)[MainActivityViewModel::class.java]
        // The key must be set before any screen receives viewModel.encKey. Without a key, the lock
        // state is cleared, the app is locked and this activity finishes.
        val secretKey = KeyStoreManager.getKey()
        secretKey?.run {
            viewModel.encKey = this
        } ?: run {
            LockUtils.clearAll()
            LockUtils.lockApp(this, false)
            finish()
            return
        }
    }

    private fun observeUserData() {
        // This activity is the lifecycle owner, so the observer stops when the activity is
        // destroyed.
        AppComponentHolder.getSessionComponent().licensingRepo.licensesLiveData.observe(this, LicenseStateObserver())
    }

    private fun bindUserProfile(userProfile: UserProfile) {
        // Bind Profile
        drawerLayoutBuilder.setUserProfileImage(userProfile.picture(this))
        drawerLayoutBuilder.setEmail(userProfile.email)

        val firstName = if (TextUtils.isEmpty(userProfile.firstName)) {
            ""
        } else {
            userProfile.firstName
        }

        // Despite its name, lastName holds the display name. Example: first "Ann" and last empty
        // gives "Ann"; first empty and last "Lee" gives "Lee"; both set gives "Ann Lee"; both
        // empty leaves the name unset.
        val lastName = if (TextUtils.isEmpty(userProfile.lastName)) {
            firstName
        } else {
            if (TextUtils.isEmpty(firstName)) {
                userProfile.lastName
            } else {
                "${userProfile.firstName} ${userProfile.lastName}"
            }
        }
        if (!TextUtils.isEmpty(lastName)) {
            drawerLayoutBuilder.setUserName(lastName)
        }
    }

    companion object Companion {


        fun start(context: Context, shouldShowProLanding: Boolean? = null) {
            with(Intent(context, MainActivity::class.java)) {
                // NEW_TASK with CLEAR_TASK clears the existing task, so MainActivity starts as its
                // only activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("EXTRA_SHOULD_SHOW_PRO_LANDING", shouldShowProLanding)
                LockAppCompatActivity.launchActivity(context, this)
            }
        }
    }

    /**
     * Fragments go onto the named tab stack through the view model.
     */
    override fun showFragment(fragment: Fragment, tabStack: String?, tag: String) {
        viewModel.pushFragment(supportFragmentManager, fragment, tabStack, tag)
    }

    /**
     * Popping a tab resets the exit flag, so a later back press starts the two-step exit again.
     */
    override fun popTab(tabStack: String) {
        backPressedOnce = false
        viewModel.popTab(supportFragmentManager, tabStack)
    }

    override fun onTabRootFragmentCreated() {
        // Re-syncs the drawer indicator once a tab root is created, after setUpArrowShown may have
        // changed it.
        drawerToggle.syncState()
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    fun onEventMainThread(event: IabError) {
        when (event) {
            IabError.PURCHASE_ASSOCIATED_TO_ANOTHER_EMAIL ->
                Toast.makeText(this, R.string.message_iab_purchase_another_email_exists_error, Toast.LENGTH_LONG).show()
            IabError.ERROR_RETRIEVING_PURCHASE_FROM_PWM_SERVER ->
                Toast.makeText(this, R.string.message_could_not_retrieve_purchase_for_restore, Toast.LENGTH_LONG).show()
            IabError.PURCHASE_PENDING ->
                Toast.makeText(this, R.string.payment_pending, Toast.LENGTH_LONG).show()
            else -> Toast.makeText(this, R.string.message_iab_purchase_error, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPause() {
        super.onPause()
        backPressedOnce = false
        // Paired with the register call in onResume, so purchase errors are only shown while the
        // screen is in front.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // The token upload is scheduled on each resume until the preference reports registration.
        if (!AppPreferences.isGcmRegistered(this)) {
            SendFcmIdWorker.scheduleTokenUpload(this)
        }
        RateMeManager.showRateMe(WeakReference(this), true)
        EventBus.getDefault().register(this)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // The flag set by request 143 is consumed here, once fragments have resumed, so the
        // account list is pushed a single time.
        if (shouldShowAccountList) {
            val accountListFragment = AccountListFragment.newInstance(viewModel.encKey)
            showFragment(accountListFragment, "MY_DATA_TAB_STACK",
                    "TAG_ACCOUNT_LIST_FRAGMENT")
            shouldShowAccountList = false
        }

        // Select the correct tab manually
        (getCachedView(R.id.bottomNavigation) as BottomNavigationView).run {
            with(this) {
                val selectedItemId = selectedItemId
                val menuItem = menu.findItem(selectedItemId)
                // Re-applies the selected tab through the view model on each resume, because the
                // listener's false return leaves the selection to the view model.
                viewModel.onMenuItemSelected(supportFragmentManager, menuItem)
            }
        }


        checkPasswordChangeStatus()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The cast is non-null, so the container must hold a LifecycleCallbacks fragment whenever
        // up navigation runs.
        val fragment = supportFragmentManager.findFragmentById(R.id.container) as LifecycleCallbacks
        fragment.onHostNavigateUp()
        return super.onSupportNavigateUp()
    }

    override fun clearBackStack() {
        // A NavigationHost clear request takes the same path as the drawer-close and two-step exit
        // logic.
        handleBackPress()
    }
}
