/*
 * Screen for adding a new wallet card. Unless the intent carries shared content, it opens the
 * card.io scanner on creation. A scan result prefills the CardDetailsContainer, while a cancelled
 * scan or a missing result closes the screen. Saving validates the form, hands the card to
 * cardViewModel, then watches the cards LiveData and leaves only once the saved card's id appears
 * there. handleBack separates leaving after a save from a plain back press, which discards pending
 * changes.
 */
package com.brarilia.passwordmanager.wallet.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import app.card.CardRecord

import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.ui.BottomBarView
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.wallet.widgets.CardDetailsContainer

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

import prefs.ProgressDialogHelper

class NewCardActivity : CardBaseActivity() {

    private val scanRequestCode = 0x1CA

    /**
     * This is a getter, so loadingDialog is read each time it is accessed rather than copied at
     * construction.
     */
    override val loadingController: ProgressDialogHelper
        get() = loadingDialog
    override fun getScrollView(): ScrollView = findViewById(R.id.content)

    private val loadingDialog: ProgressDialogHelper =
        ProgressDialogHelper(this)

    override fun getLayoutResId(): Int = R.layout.activity_new_card

    private fun setupToolbar() {
        // setup toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * The scanner must capture expiry, CVV and cardholder name. Manual entry and the confirmation
     * step are suppressed, so a successful scan returns straight to onActivityResult under
     * scanRequestCode.
     */
    private fun launchCardScanner() {
        val scanIntent = Intent(this, CardIOActivity::class.java)

        // customize these values to suit your needs.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_OVERLAY_LAYOUT_ID, R.layout.card_scan_overlay)

        startActivityForResult(scanIntent, scanRequestCode)
    }

    /**
     * Builds a fresh CardRecord and only shows it in the form; nothing is saved here. card.io
     * reports an unscanned expiry field as 0, so those fields are left unset. Month 7 becomes "7",
     * with no zero padding.
     */
    private fun fillFromScan(scanResult: CreditCard) {
        val fillEntity = CardRecord()
        fillEntity.setCardNumber(scanResult.cardNumber)
        scanResult.cvv?.let { fillEntity.setCvc(scanResult.cvv) }
        scanResult.cardholderName?.let { fillEntity.setCardHolderName(scanResult.cardholderName) }
        if (scanResult.expiryMonth != 0)
            fillEntity.setValidToMonth(scanResult.expiryMonth.toString())
        if (scanResult.expiryYear != 0)
            fillEntity.setValidToYear(scanResult.expiryYear.toString())
        findViewById<CardDetailsContainer>(R.id.cardDetailsContainer).setCard(fillEntity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scan branch is tested first. Any other result with RESULT_CANCELED finishes the
        // screen, whatever its request code, including a cancelled scan that returned no result
        // extra.
        when {
            requestCode == scanRequestCode && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT) -> {
                val scanResult: CreditCard? =
                    data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT)
                // The extra exists but could not be read as a CreditCard, so there is nothing to
                // fill and the screen closes.
                if (scanResult != null)
                    fillFromScan(scanResult)
                else
                    finish()
            }
            resultCode == Activity.RESULT_CANCELED -> finish()
        }
    }

    override fun onBackPressed() {
        handleBack()
    }

    // reload is false when leaving after the card was saved
    fun handleBack(reload: Boolean = true) {
        if(reload)
            cardViewModel.discardChanges()

        // After a plain back press, shared-content launches also take the normal back path.
        if (hasSharedContent(intent) && !reload) {
            showSavedAndFinish(this)
        } else {
            super.onBackPressed()
        }
    }

    private fun showValidationError(error: CardDetailsContainer.INVALID_INPUT_ERROR) {
        AlertDialog.Builder(this).apply {
            setTitle(error.errorTitle)
            setCancelable(true)
            setMessage(error.errorDesc)
            setPositiveButton(R.string.cancel, null)
        }.show()
    }

    /**
     * The progress bar stays visible until the observer sees the card and leaves the screen.
     */
    private fun saveCard(card: CardRecord) {
        Tracking.trackEventWithSource(Tracking.walletListDisplay, "closeWalletAdd")
        cardViewModel.saveCard(card)
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val liveData = cardViewModel.getCardsLiveData()
        // Clears earlier observers so that repeated saves do not stack callbacks that would each
        // call handleBack.
        liveData.removeObservers(this)
        // leave once the saved card shows up in the result map
        liveData.observe(this, Observer {
            (it as HashMap<*, *>?)?.let {
                if (it.containsKey(card.id))
                    handleBack(false)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // An invalid form only shows the error dialog and saves nothing. Both outcomes report
            // the item as handled.
            R.id.action_save -> {
                val inputError = findViewById<CardDetailsContainer>(R.id.cardDetailsContainer)
                    .validateCardInput()
                if (inputError != null) {
                    showValidationError(inputError)
                } else {
                    // buildCard starts from the view model's current card, so the form values are
                    // applied on top of it.
                    saveCard(findViewById<CardDetailsContainer>(R.id.cardDetailsContainer)
                            .buildCard(cardViewModel.getCard()))
                }
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar()
        findViewById<BottomBarView>(R.id.bottomBar).setDeleteEnable(false)

        // Content shared from another app skips the scanner and goes straight to the form.
        if (!hasSharedContent(intent)) {
            launchCardScanner()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_addedit, menu)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar is tinted with the accept colour each time the menu is created.
        applyToolbarColor(toolbar, IconUtils.getColorById(this, R.color.pwd_perform_accept))
        return super.onCreateOptionsMenu(menu)
    }

    companion object LAUNCHER {

        /**
         * Starts the screen with an empty Bundle, so it opens without shared content and launches
         * the scanner.
         */
        fun launchFromCaller(
            caller: Any,
            requestCode: Int
        ) = CardBaseActivity.startCardActivity(caller, Bundle(), requestCode, NewCardActivity::class.java)

        fun launchForResult(
            fragment: Fragment,
            context: Context,
            requestCode: Int,
            uriList: List<Uri>?,
            plainText: String?
        ) {
            val intent = Intent(context, NewCardActivity::class.java)

            uriList?.let {
                // putParcelableArrayListExtra needs an ArrayList, so the list is copied. A null
                // list adds no extra.
                val data = ArrayList(it)
                intent.putParcelableArrayListExtra("EXTRA_ATTACHMENTS_URI_LIST", data)
            }

            // The plain-text extra is always set, even when plainText is null.
            intent.putExtra("EXTRA_ATTACHMENTS_PLAIN_TEXT", plainText)
            LockAppCompatActivity.launchFragmentForResult(fragment, intent, requestCode)

        }
    }
}
