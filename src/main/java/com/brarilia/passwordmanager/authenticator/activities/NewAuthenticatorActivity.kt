/*
 * Runs the add-authenticator flow. It opens on a QR-scan fragment and, when onRetryScan is called,
 * swaps in an account-link list on the back stack. When an account is linked, the activity
 * finishes and returns the account id. Either fragment is saved only while it is added, and
 * restored by the same tag. HintViewModel's showHints flag is used on a single resume and then
 * cleared.
 */
package com.brarilia.passwordmanager.authenticator.activities

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.authenticator.fragments.LinkAccountFragment
import com.brarilia.passwordmanager.authenticator.fragments.NewAuthenticatorScanQrFragment
import com.brarilia.passwordmanager.utils.IconUtils
import kotlinx.android.synthetic.main.activity_new_authenticator.*
import app.authenticator.viewmodel.HintViewModel

class NewAuthenticatorActivity : LockAppCompatActivity(),
    NewAuthenticatorScanQrFragment.ScanResultListener {

    /**
     * Created in onCreate before the first onResume reads showHints.
     */
    internal lateinit var viewModel: HintViewModel

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(HintViewModel::class.java)
    }

    /**
     * Both fields stay null until shown or restored, and either one can still be null after
     * recreation.
     */
    var scanQrFragment: NewAuthenticatorScanQrFragment? = null
    var listFragment: LinkAccountFragment? = null


    private fun showScanQrFragment() {
        scanQrFragment = NewAuthenticatorScanQrFragment()
        scanQrFragment?.let {
            supportFragmentManager.beginTransaction()
                .replace(R.id.flContainer, it, NewAuthenticatorScanQrFragment.tag)
                .commit()
        }

    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val defaultColor = IconUtils.getColorById(this, R.color.brarilia_dark_blue)
        applyToolbarColor(defaultColor)
    }

    private fun setStatusBarColor(@ColorInt statusBarColor: Int) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarColor);
    }

    /**
     * In dark mode this returns early and leaves the theme colours alone. Otherwise the status bar
     * gets the colour darkened with factor 0.9, and the toolbar and the llParent view get the
     * plain colour.
     */
    private fun applyToolbarColor(color: Int) {
        val res = getResources()
        if (IconUtils.isDarkMode(res)) {
            return
        };
        val darkenColor = IconUtils.darkenColor(color, 0.9F);

        setStatusBarColor(darkenColor)
        val llParent = findViewById<View>(R.id.llParent);

        toolbar.background = ColorDrawable(color)
        llParent.background = ColorDrawable(color)
    }

    fun finishWithResult() {
        setLaunchingExternal(true)
        finish();
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_authenticator)

        initViewModel()

        // When neither fragment was added at save time, nothing was stored, so the scanner is
        // shown again to fill the empty container.
        if (savedInstanceState != null) {
            listFragment =
                supportFragmentManager.getFragment(
                    savedInstanceState,
                    LinkAccountFragment.tag
                ) as LinkAccountFragment?
            scanQrFragment =
                supportFragmentManager.getFragment(
                    savedInstanceState,
                    NewAuthenticatorScanQrFragment.tag
                ) as NewAuthenticatorScanQrFragment?
            if (listFragment == null && scanQrFragment == null) {
                showScanQrFragment()
            }
        } else {
            showScanQrFragment()
        }

        setupToolbar()
    }

    /**
     * Reuses an existing list fragment and resets its arguments on every call. Adding to the back
     * stack makes Back return to the scanner.
     */
    override fun onRetryScan() {
        if (listFragment == null) {
            listFragment = LinkAccountFragment()
        }
        listFragment?.let { fragment ->
            fragment.arguments = Bundle().apply {
                putBoolean("extra_handle_toolbar_clicks", true)
                putInt("extra_menu_id", R.menu.menu_dark_blue)
                putInt("extra_toolbar_color", R.color.brarilia_dark_blue)
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.flContainer, fragment, LinkAccountFragment.tag)
                .addToBackStack(LinkAccountFragment.tag)
                .commit()
        }
    }

    // The add-manually button shows only on screens opened for assignment, which this one never is.
    override fun onManualEntryRequested() {
    }

    /**
     * The view model survives configuration changes, so the flag triggers
     * setLaunchingExternal(true) on only one resume before it is cleared.
     */
    override fun onResume() {
        if (viewModel.showHints) {
            setLaunchingExternal(true)
        }
        super.onResume()
        viewModel.showHints = false
    }

    /**
     * putFragment needs the fragment to be attached to the manager, so fragments that are not
     * added are skipped.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val listFragment = listFragment
        if (listFragment != null && listFragment.isAdded) {
            supportFragmentManager.putFragment(
                outState,
                LinkAccountFragment.tag,
                listFragment
            )
        }
        val scanQrFragment = scanQrFragment
        if (scanQrFragment != null && scanQrFragment.isAdded) {
            supportFragmentManager.putFragment(
                outState,
                NewAuthenticatorScanQrFragment.tag,
                scanQrFragment
            )
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Up behaves like Back, popping the list fragment if it is on the back stack.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * When the id is null, no result is set, so the caller receives the default RESULT_CANCELED
     * with no data.
     */
    override fun onAccountLinked(accountId: String?) {
        accountId?.let { id ->
            val intent = Intent();
            intent.putExtra("extra_id", id)
            setResult(RESULT_OK, intent)
        }
        finishWithResult()
    }


    companion object {
        /**
         * The requestCode is paired with the result that onAccountLinked sets under the "extra_id"
         * key.
         */
        fun startForResult(fragment: Fragment, requestCode: Int) {
            val intent = Intent(
                fragment.context,
                NewAuthenticatorActivity::class.java
            )
            LockAppCompatActivity.launchFragmentForResult(fragment, intent, requestCode)
        }
    }
}
