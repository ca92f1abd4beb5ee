/*
 * Receives content shared from other apps (plain text, one stream or several streams) and shows
 * unlock and record-list screens in a single container. onCreate first checks whether an app
 * update is required; handleIntent runs right away, or only after UpdateActivity returns
 * RESULT_OK. The send handlers store either the text or a filtered list of at most 10 URIs, which
 * fragments read back through selectedUris and statusText. showNextFragment then picks the unlock
 * screen or a license-based screen. The ResultCallbacks overrides let hosted fragments switch
 * lists, set the title, hide the keyboard and end the activity, and unlockPending makes onResume
 * show the unlock screen again after a stop.
 */
package com.brarilia.passwordmanager.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import app.callbacks.ResultCallbacks
import app.crypto.keystore.KeyStoreManager
import app.di.AppComponentHolder
import media.filterReadableUris

import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.fragments.DashboardFragment
import com.brarilia.passwordmanager.fragments.NotLoggedInFragment
import com.brarilia.passwordmanager.fragments.ShareListFragment
import com.brarilia.passwordmanager.fragments.ShareUnlockFragment
import com.brarilia.passwordmanager.fragments.UnlockAttachmentsFragment
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.utils.AppUpdateHelper
import com.brarilia.passwordmanager.utils.LockUtils
import com.brarilia.passwordmanager.utils.error.showErrorDialog
import com.brarilia.passwordmanager.utils.error.showMessageDialog
import com.brarilia.passwordmanager.utils.migration.MigrationUtils
import com.brarilia.passwordmanager.utils.observeOnce
import com.brarilia.passwordmanager.utils.replaceFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShareActivity : BaseAppCompatActivity(), ResultCallbacks {

    /**
     * Set true in every onStop and restored from the saved state; nothing here sets it back to
     * false, so after the first stop each resume checks LockUtils.getTag().
     */
    private var unlockPending = false
    /**
     * Null until a stream share passes processUris; after that it holds only readable URIs, capped
     * at 10.
     */
    private var sharedUris: List<Uri>? = null
    /**
     * Holds only a non-empty EXTRA_TEXT from a text/plain share.
     */
    private var sharedText: String? = null
    private val viewsById: MutableMap<Int, View> = mutableMapOf()

    override fun showCardsList() {
        replaceFragment(
            R.id.container,
            ShareListFragment.newInstance(RecordType.CARD)
        )
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        // Keeps the pending-unlock state across recreation; defaults to false when the key is
        // absent.
        savedInstanceState?.let { unlockPending = it.getBoolean(APP_KEY, false) }

        setSupportActionBar(findCachedView<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // While an update is required the intent isn't handled; onActivityResult handles it only
        // on RESULT_OK, so any other result leaves the share unprocessed.
        if (AppUpdateHelper.isUpdateRequired(this)) {
            UpdateActivity.launchForResult(this, REQUEST_UPDATE_PASSWORDS)
        } else {
            handleIntent(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_UPDATE_PASSWORDS && resultCode == RESULT_OK) {
            // Re-reads the activity's own launch intent, the same one onCreate would have used.
            handleIntent(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        resumeUnlockIfNeeded()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(APP_KEY, unlockPending)
    }

    override fun onStop() {
        super.onStop()
        // Any stop, including a move to the background, marks unlock as pending for the next
        // onResume.
        unlockPending = true
    }

    /**
     * A null delay finishes at once; otherwise finishing is posted to the current thread's looper
     * and runs after delay milliseconds.
     */
    override fun setResultOk(delay: Long?) {
        val finishActivity = {
            setResult(Activity.RESULT_OK)
            finish()
        }
        if (delay != null) {
            Handler().postDelayed({ finishActivity() }, delay)
        } else {
            finishActivity()
        }
    }

    override fun restartFromSplash() {
        val i = Intent(this@ShareActivity, SplashActivity::class.java)
        // Clearing the task makes the splash screen start a fresh task without this share flow.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(i)
        finish()
    }

    override fun onReset() {
        finish()
    }

    override fun openMainScreen() {
        MainActivity.start(this, true)
        finish()
    }

    override fun showNotesList() {
        replaceFragment(
            R.id.container,
            ShareListFragment.newInstance(RecordType.NOTE)
        )
    }

    override fun showAccountsList() {
        replaceFragment(
            R.id.container,
            ShareListFragment.newInstance(RecordType.ACCOUNT)
        )
    }

    override fun hideKeyboard() {
        currentFocus?.let { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0) }
    }

    override fun setScreenTitle(title: String) {
        supportActionBar?.title = title
    }

    override fun setActionBarShown(shown: Boolean) {
        if (shown) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }
    }

    /**
     * Shows the next screen depending on the user's licenses.
     */
    override fun onError() {
        // Reached when prepareVault() returns true. A null licenses value leads to no screen; with
        // pro benefits the dashboard is shown, otherwise UnlockAttachmentsFragment.
        AppComponentHolder.getSessionComponent().licensingRepo.licensesLiveData.observeOnce(this) { licenses ->
            if (licenses != null) {
                if (LicensingHelper.hasProBenefits(licenses)) {
                    showDetailFragment()
                } else {
                    showSharePicker()
                }
            }
        }
    }

    /**
     * Fragments read the shared content through these ResultCallbacks properties.
     */
    override val selectedUris: List<Uri>?
        get() = sharedUris

    override val statusText: String?
        get() = sharedText

    /**
     * Called from onResume; it shows ShareUnlockFragment only when LockUtils.getTag() is true and
     * unlockPending has been set by a stop or restored.
     */
    fun resumeUnlockIfNeeded() {
        // Handle delayed unlocking.
        if (LockUtils.getTag() && unlockPending) {
            showUnlockFragment()
        }
    }

    fun processUris(uris: List<Uri>) {
        // canProceed may already have shown NotLoggedInFragment or scheduled a finish before
        // returning false.
        if (!canProceed()) {
            return
        }

        // Unreadable URIs are dropped; any size difference shows the error dialog, but processing
        // continues with the readable ones.
        var resultList = filterReadableUris(uris, this)

        if (uris.size != resultList.size) {
            showErrorDialog(this, R.string.cannot_add_some_files, R.string.share_files_excess)
        }

        if (resultList.isNotEmpty()) {
            // Example: with 14 readable URIs the message reports 14, then slice(0..9) keeps the
            // first 10 in their original order.
            if (resultList.size > 10) {

                val title = getString(R.string.cannot_add_some_files)

                val message =
                    getString(R.string.error_more_than_10_files, resultList.size)

                showMessageDialog(this, title, message)

                resultList = resultList.slice(0..9)
            }
            this.sharedUris = resultList
            showNextFragment()
        } else {
            // No readable URIs means finishing with RESULT_OK at once; for an empty input the
            // sizes match, so no error dialog is shown first.
            setResultOk()
        }
    }

    fun handleIntent(intent: Intent?) {
        if (intent == null) {
            showErrorAndClose()
            return
        }
        when (intent.action) {
            Intent.ACTION_SEND -> {
                // text/plain takes the text path, which falls back to the stream path when
                // EXTRA_TEXT is empty; every other MIME type is treated as a single stream.
                if ("text/plain" == intent.type) {
                    handleSendText(intent)
                } else {
                    handleSingleStream(intent)
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                handleMultipleStreams(intent)
            }
            else -> showErrorAndClose()
        }
    }

    /**
     * A missing EXTRA_STREAM, or one that isn't a Uri, leads to the error toast and a delayed
     * finish.
     */
    fun handleSingleStream(intent: Intent) {
        (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let { uri ->
            processUris(listOf(uri))
        } ?: showErrorAndClose()
    }

    fun handleMultipleStreams(intent: Intent) {
        intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.let { parcelableExtras ->
            if (parcelableExtras.isNotEmpty()) {
                // Entries that aren't Uri are dropped quietly; if none remain, processUris gets an
                // empty list and finishes with RESULT_OK.
                val uris = parcelableExtras.mapNotNull { it as? Uri }
                processUris(uris)
            } else {
                showErrorAndClose()
            }
        } ?: showErrorAndClose()
    }

    fun showErrorAndClose() {
        Toast.makeText(this, getString(R.string.please_try_again), Toast.LENGTH_LONG).show()
        // The toast shows at once; finish runs 2000 ms later on the current thread's looper.
        Handler().postDelayed({
            finish()
        }, 2000)
    }

    fun showNextFragment() {
        // Launched in lifecycleScope, so it is cancelled if the activity is destroyed first. If
        // prepareVault() returns false the unlock screen is shown; otherwise onError chooses by
        // license.
        lifecycleScope.launch(Dispatchers.Main) {

            if (!KeyStoreManager.prepareVault()) {
                showUnlockFragment()
            } else {
                onError()
            }
        }
    }

    private fun showSharePicker() {
        replaceFragment(R.id.container, UnlockAttachmentsFragment.newInstance())
    }

    private fun showUnlockFragment() {
        replaceFragment(R.id.container, ShareUnlockFragment())
    }

    fun handleSendText(intent: Intent) {
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        // Null or empty text falls back to EXTRA_STREAM, which closes with an error when no Uri is
        // there.
        if (text.isNullOrEmpty()) {
            handleSingleStream(intent)
            return
        }

        sharedText = text

        // Unlike processUris, the content is stored before canProceed is checked.
        if (canProceed()) {
            showNextFragment()
        }
    }

    private fun showDetailFragment() {
        replaceFragment(R.id.container, DashboardFragment.newInstance())
    }

    fun showCreateFragment() {
        replaceFragment(R.id.container, NotLoggedInFragment.newInstance())
    }

    /**
     * Checks run in order: setup not complete shows NotLoggedInFragment; setup complete but
     * migration not finished shows the error toast and a delayed finish; only both passing returns
     * true.
     */
    fun canProceed(): Boolean {
        if (!AppPreferences.isSetupComplete(this)) {
            showCreateFragment()
            return false
        }

        if (!MigrationUtils.isMigrationCompleted(this)) {
            showErrorAndClose()
            return false
        }
        return true
    }

    /**
     * Found views are cached by id; a missing id is looked up again on each call.
     */
    fun <T : View?> findCachedView(id: Int): T? {
        var view = viewsById[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) viewsById[id] = view
        }
        return view as? T?
    }

    companion object {

        /**
         * Bundle key under which unlockPending survives recreation.
         */
        private const val APP_KEY = "ShareActivity:key"

        /**
         * Passed to UpdateActivity and matched in onActivityResult.
         */
        const val REQUEST_UPDATE_PASSWORDS = 144
    }
}
