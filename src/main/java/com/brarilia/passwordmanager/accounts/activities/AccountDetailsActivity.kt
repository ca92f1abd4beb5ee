/*
 * Shows one vault account read-only, with copy and open actions on its fields, an optional
 * authenticator code refreshed by a minute timer, and toolbar colors taken from the account icon.
 * onCreate wires the fields and the authenticator card. The icon is loaded only once the options
 * menu exists: a letter bitmap first, then the remote icon through the ImageLoadCallback methods,
 * and each bitmap feeds generatePalette, which stores colors and lightness in accountViewModel for
 * updateColors and for the edit screen. Saved edits come back through onActivityResult and rebind
 * the screen, while a deletion forwards the id and finishes. Pending flag or field changes are
 * saved in onPause and reported as saved on back.
 */
package com.brarilia.passwordmanager.accounts.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.palette.graphics.Palette

import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.authenticator.views.AuthProgressView
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.Tracking.CredentialsUsedActions
import com.brarilia.passwordmanager.ui.TextSwitcherView
import com.brarilia.passwordmanager.ui.textView.SupportedActions
import com.brarilia.passwordmanager.ui.textView.TitledEditText
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.ClipboardHelper
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.utils.MinuteTimer
import com.brarilia.passwordmanager.utils.TickListener
import com.brarilia.passwordmanager.utils.UrlLauncher
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

import analytics.AnalyticsTracker
import app.account.VaultAccount
import app.image.GlideImageLoader
import app.image.ImageLoadCallback
import app.net.DomainNormalizer
import app.rateme.RateMeManager

import java.lang.ref.WeakReference

class AccountDetailsActivity : AccountBaseActivity(), ImageLoadCallback {
    /**
     * Created in onStart only when an authenticator is selected and stopped in onStop, so it stays
     * null for accounts without one.
     */
    private var authTimer: MinuteTimer? = null
    /**
     * Last swatch picked by generatePalette, the dominant one first and the vibrant one as
     * fallback; null means the default toolbar tint is applied.
     */
    private var swatch: Palette.Swatch? = null
    /**
     * Read once in onCreate; when true, palette colors are still stored in the view model but
     * never painted onto the toolbar.
     */
    private var isDarkMode = false

    /**
     * Always false: this screen only offers copy, show and open actions, and editing happens in
     * EditAccountActivity.
     */
    override fun isEditableMode(): Boolean {
        return false
    }

    override fun getAppBarLayout(): AppBarLayout = findViewById(R.id.appBarLayout)

    override fun getScrollView(): NestedScrollView = findViewById(R.id.nestedScrollView)

    /**
     * Runs from onCreate after super.onCreate and reads account, so the account must already be
     * bound then. Each copy or open action stamps the last used time before tracking, and the
     * method ends by setting up the authenticator card.
     */
    private fun setupFields() {
        findViewById<TitledEditText>(R.id.tetWebsite)?.configureFirstAction(
            SupportedActions.OTHER, R.drawable.ic_config_website_white_24dp
        ) {
            markUserActivity()
            // The URL is derived from the whole account, not only the website field, and is opened
            // outside this screen.
            val url = UrlLauncher.websiteUrlFor(
                account
            )
            UrlLauncher.openUrl(this, url)

            Tracking.trackWebsiteVisit("accountDetails")
        }
        findViewById<TitledEditText>(R.id.tetUsername)?.setFirstCopyAction(R.string.label_username) {
            markUserActivity()
            trackCredentialUse(CredentialsUsedActions.COPY_USERNAME)
        }
        (findViewById<TitledEditText>(R.id.tetPassword))
            .configureFirstAction(SupportedActions.SHOW_PASSWORD) {
                RateMeManager.incrementDelightfulActions()
            }
        (findViewById<TitledEditText>(R.id.tetPassword))
            ?.setSecondCopyAction(R.string.label_password) {
                markUserActivity()
                trackCredentialUse(CredentialsUsedActions.COPY_PASSWORD)
                RateMeManager.incrementDelightfulActions()
            }

        // The email copy action is attached only when the email is non-blank, but the second
        // action is hidden on email, username and website in every case, leaving the password row
        // as the only one with two actions.
        if (!account.email.isBlank()) {
            findViewById<TitledEditText>(R.id.tetEmail)?.setFirstCopyAction(R.string.label_email) {
                markUserActivity()
                trackCredentialUse(CredentialsUsedActions.COPY_EMAIL)
            }
        }
        findViewById<TitledEditText>(R.id.tetEmail)?.setSecondActionVisibility(View.GONE)
        findViewById<TitledEditText>(R.id.tetUsername)?.setSecondActionVisibility(View.GONE)
        findViewById<TitledEditText>(R.id.tetWebsite)?.setSecondActionVisibility(View.GONE)
        setupAuthenticator()
    }

    /**
     * The remote icon replaces the letter icon and recolors the screen; a null bitmap is ignored,
     * so whatever is already shown stays.
     */
    override fun onResourceReady(bitmap: Bitmap?) {
        bitmap?.let {
            findViewById<ImageView>(R.id.ivServiceIcon).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivServiceIcon).setImageBitmap(it)
            generatePalette(it)
        }
    }

    /**
     * The letter icon is drawn first so something is visible while the remote icon loads; a blank
     * domain stops here. When AppUtils finds no icon file name, the loader is given a null URL.
     */
    private fun loadAccountIcon() {
        showLetterIcon()
        if (account.domain.isBlank()) {
            return
        }
        val iconFilename = AppUtils.getIconFileName(DomainNormalizer.getTopPrivateDomain(account.domain))
        var iconUrl: String? = null
        if (iconFilename != null) {
            iconUrl = "https://logos.example/" + iconFilename
        }
        GlideImageLoader(this).setCallback(this).setUrl(iconUrl).display()
    }

    /**
     * Uses account.key as the initials and sizes the bitmap to the avatar dimension; an empty key
     * leaves the image view untouched.
     */
    private fun showLetterIcon() {
        val imageInitials = account.key // Credential Key  - used for local icon generation
        if (!TextUtils.isEmpty(imageInitials)) {
            val iconBitmap = IconUtils.createIconBitmap(
                this,
                imageInitials,
                resources.getDimension(R.dimen.avatar_size).toInt()
            )
            findViewById<ImageView>(R.id.ivServiceIcon).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivServiceIcon).setImageBitmap(iconBitmap)
            generatePalette(iconBitmap)
        }
    }

    /**
     * onLoadStarted cleared the image, so a failed load redraws the letter icon to avoid an empty
     * slot.
     */
    override fun onLoadFailed() {
        showLetterIcon()
    }

    override fun onLoadStarted() {
        findViewById<ImageView>(R.id.ivServiceIcon).setImageDrawable(null)
    }

    /**
     * A fresh timer is made on each start. onTick animates the ring toward the next tick; onFinish
     * wraps its view updates in runOnUiThread, resets the ring and shows a newly generated code.
     */
    override fun onStart() {
        super.onStart()
        // The authenticator is looked up at start time; if none is selected, no timer runs until
        // the next onStart.
        val authenticator = getSelectedAuthenticator()
        if (authenticator != null) {
            authTimer = MinuteTimer()
            authTimer?.start(object : TickListener {
                override fun onTick(millisUntilNextTick: Long) {
                    findViewById<AuthProgressView>(R.id.progressView)
                        .animateProgress(millisUntilNextTick)
                }

                override fun onFinish() {
                    runOnUiThread {
                        findViewById<AuthProgressView>(R.id.progressView).animateProgress()
                        findViewById<TextSwitcherView>(R.id.authCodeSwitcher).updateText(authenticator.generateCode())
                    }
                }
            })
        }
    }

    /**
     * Also called after a saved edit, so the card follows the current authenticator: it is shown
     * with the current code, or hidden when there is none. The copy button generates a new code at
     * click time instead of reading the displayed text.
     */
    private fun setupAuthenticator() {
        val authenticator = getSelectedAuthenticator()
        if (authenticator != null) {
            // Passes false here, unlike the timer path, which calls updateText with the code
            // alone.
            findViewById<TextSwitcherView>(R.id.authCodeSwitcher).updateText(authenticator.generateCode(), false)

            findViewById<CardView>(R.id.authenticatorDetailsView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivCopyAuthenticator).setOnClickListener {
                ClipboardHelper.copyToClipboard(
                    this,
                    authenticator.generateCode(),
                    getString(R.string.label_authenticator)
                )
            }
        } else findViewById<CardView>(R.id.authenticatorDetailsView).visibility = View.GONE
    }

    /**
     * Sends the action together with the account's flagged state and domain.
     */
    private fun trackCredentialUse(actions: CredentialsUsedActions) {
        Tracking.trackCredentialsUsedBasic(
            actions, account.isFlagged,
            account.domain
        )
    }

    /**
     * Stops the timer so ticks end while the screen is not visible; onStart builds a new one.
     */
    override fun onStop() {
        super.onStop()
        authTimer?.stop()
    }

    /**
     * The title falls back to the normalized domain when the label is blank; onActivityResult
     * repeats this rule after an edit.
     */
    override fun initViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.title =
            if (account.label.isBlank())
                AppUtils.normalizeDomain(account.domain)
            else
                account.label
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
            ?.setCollapsedTitleTypeface(
                ResourcesCompat.getFont(this, R.font.sf_ui_display_regular)
            )
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
            ?.setExpandedTitleTypeface(
                ResourcesCompat.getFont(this, R.font.sf_ui_display_regular)
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be read before any palette result arrives, because generatePalette checks it to
        // decide whether to repaint.
        isDarkMode = IconUtils.isDarkMode(resources)
        setupFields()

        // The rate-me prompt is shown only when the is_new_account extra is present and true.
        intent?.let { intent ->
            if (intent.hasExtra("is_new_account")) {
                intent?.extras?.let { bundle ->
                    if (bundle.getBoolean("is_new_account")) {
                        RateMeManager.showRateMe(WeakReference(this))
                    }
                }
            }
        }
    }

    /**
     * Stamps a GMT timestamp on the in-memory account; only the website open and copy actions call
     * this.
     */
    private fun markUserActivity() {
        account.lastUsedTime = DateHelper.currentTimestampGmt()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_account_details, menu)
        // The icon is loaded only after the menu is inflated, so applyToolbarColor can find the
        // edit item and tint it.
        loadAccountIcon()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_credentials_edit) {
            openEditAccount()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Copies the current inputs into account first, then hands the editor that account and the
     * palette colors picked from the icon.
     */
    private fun openEditAccount() {
        AnalyticsTracker.getInstance().track(Tracking.credentialsEdit)
        readAccountFromInputs()
        EditAccountActivity.startEdit(
            this, account,
            accountViewModel.getPrimaryColor(),
            accountViewModel.getSecondaryColor(),
            REQUEST_CODE_EDIT
        )
    }

    /**
     * A saved edit reloads the account by id, rebinds every view, refreshes the authenticator,
     * icon and title, and passes the id back as the result. A missing intent, id or stored account
     * makes it return quietly. The deletion branch does not check the request code; it forwards
     * the id and finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_SAVED) {
            if (requestCode == REQUEST_CODE_EDIT) {
                if (data == null) return
                val accountId: String = data.extras?.getString("extra_account_id") ?: return
                val account: VaultAccount = accountViewModel.getAccountById(accountId) ?: return
                bindAccount(account)
                findViewById<TitledEditText>(R.id.tetPassword)?.updateStrength()
                accountViewModel.loadAccount(account)

                setupAuthenticator()
                val resultIntent = Intent()
                resultIntent.putExtra("extra_account_id", accountId)
                // The result is set now, so the caller learns of the edit even if the user leaves
                // later without other changes.
                setResult(RESULT_SAVED, resultIntent)
                updateAccount(account) // refresh new credential data

                //update icon
                loadAccountIcon()

                findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.title =
                    if (account.label.isBlank())
                        AppUtils.normalizeDomain(account.domain)
                    else
                        account.label

                // Every successful edit may trigger the rate-me prompt.
                RateMeManager.showRateMe(WeakReference(this))
            }
        } else if (resultCode == RESULT_DELETED) {
            if (data == null) return
            val accountId: String = data.extras?.getString("extra_account_id") ?: return
            val resultIntent = Intent()
            resultIntent.putExtra("extra_account_id", accountId)
            setResult(RESULT_DELETED, resultIntent)
            LockAppCompatActivity.setLaunchingExternal(true)
            // The keyboard is hidden before finish so it does not stay open over the previous
            // screen.
            hideKeyboard()
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Either changed flags or dirty fields mark the result as saved before super.onBackPressed
     * finishes the screen.
     */
    override fun onBackPressed() {
        // Changes are checked both via didFlagsChange and via the changed field set.
        if (accountViewModel.didFlagsChange() || accountViewModel.isDirty()) {
            setResultSaved()
        }
        Tracking.trackEventWithSource(
            Tracking.credentialsListDisplay,
            "closeCredentialsDetails"
        )
        super.onBackPressed()
    }

    override fun onPause() {
        // Changes are saved before super.onPause, so they are stored when leaving for the editor
        // as well as when leaving the app.
        if (accountViewModel.didFlagsChange() || accountViewModel.isDirty()) {
            saveChanges()
        }
        super.onPause()
    }

    @LayoutRes
    override fun getLayoutResId(): Int {
        return R.layout.activity_account_details
    }

    /**
     * Palette generation runs asynchronously, using only colors the lightness filter allows. The
     * secondary color is white below lightness 0.6 and the dark title color otherwise: 0.45 gives
     * white, 0.75 gives the dark title color. Primary color and lightness are stored in every
     * case, but views are repainted only outside dark mode.
     */
    private fun generatePalette(bitmap: Bitmap) {
        Palette.Builder(bitmap).addFilter(lightnessFilter).generate { palette ->
            swatch = palette?.dominantSwatch
            if (swatch == null) {
                swatch = palette?.vibrantSwatch
            }
            swatch?.let {
                val hsl = it.hsl
                val lightness = hsl[2]
                accountViewModel.setSecondaryColor(
                    if (lightness < 0.6) {
                        IconUtils.getColorById(this, R.color.md_white_1000)
                    } else {
                        IconUtils.getColorById(this, R.color.main_dark_title)
                    })
                accountViewModel.setPrimaryColor(it.rgb)
                accountViewModel.lightness = lightness
                if (!isDarkMode)
                    updateColors()
            }
            // No usable swatch: only the title and icons are tinted, with the dark nav bar color,
            // and the backgrounds keep their layout colors.
            if (swatch == null) {
                val mainDarkNavBar: Int = IconUtils.getColorById(
                    this,
                    R.color.main_dark_nav_bar
                )
                applyToolbarColor(mainDarkNavBar)
            }
        }
    }

    /**
     * Paints toolbar background and scrim with the primary color, darkens it by a 0.9 factor for
     * the status bar, and sets gradient alpha to lightness plus 0.1 below 0.5 or plus 0.2
     * otherwise: 0.3 gives 0.4, 0.7 gives 0.9.
     */
    private fun updateColors() {
        findViewById<FrameLayout>(R.id.toolbar_bg)
            .setBackgroundColor(accountViewModel.getPrimaryColor())
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
            ?.setContentScrimColor(accountViewModel.getPrimaryColor())
        applyToolbarColor(accountViewModel.getSecondaryColor())
        setStatusBarColor(
            IconUtils.darkenColor(accountViewModel.getPrimaryColor(), 0.9f)
        )
        accountViewModel.lightness?.let { luminance ->
            if (luminance < 0.5) {
                findViewById<ImageView>(R.id.gradient).alpha = (luminance + 0.1f)
            } else {
                findViewById<ImageView>(R.id.gradient).alpha = (luminance + 0.2f)
            }
        }
    }

    /**
     * Tints the expanded and collapsed title, the navigation icon and the edit menu icon; the edit
     * icon is skipped while the menu has no such item.
     */
    private fun applyToolbarColor(color: Int) {
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.setExpandedTitleColor(color)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
            ?.setCollapsedTitleTextColor(color)
        findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setTint(color)
        findViewById<Toolbar>(R.id.toolbar).menu?.findItem(R.id.action_credentials_edit)?.icon?.setTint(
            color
        )
    }

    companion object {
        /**
         * Keeps colors whose HSL lightness lies in the range 0.1 to 0.9, both ends included, so a
         * color at 0.05 or 0.95 is ignored when swatches are picked.
         */
        private val lightnessFilter: Palette.Filter = object : Palette.Filter {
            // we want colors in this lightness range
            private val minLightness = 0.1f
            private val maxLightness = 0.9f
            override fun isAllowed(rgba: Int, hsl: FloatArray): Boolean {
                val isVisible = minLightness <= hsl[2] && hsl[2] <= maxLightness
                return isVisible
            }
        }
    }
}
