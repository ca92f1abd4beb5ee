/*
 * Shows the price of one in-app product, runs its purchase and hands each purchase to the backend
 * for validation. onCreate sets sku before the superclass runs. The base class delivers an
 * Inventory to onInventoryAvailable, which fills in the price and processes the first valid
 * earlier purchase right away. A buy tap starts a new purchase, setting up iabHelper first when
 * needed, and onPurchaseCompleted feeds the same processPurchase path. The backend answers through
 * onValidationFinished or onValidationError, which either record and activate the license or show
 * an error toast, and both paths end by finishing the activity.
 */
package com.brarilia.passwordmanager.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.brarilia.common.authentication.AuthContext
import com.brarilia.common.licensing.IabActivity
import com.brarilia.common.licensing.LicensingUtils
import com.brarilia.common.licensing.PurchaseValidationListener
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Inventory
import com.brarilia.common.licensing.models.billing.Purchase2 as Purchase
import com.brarilia.common.licensing.utils.IabHelper
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.licensing.LicenseHelper
import com.brarilia.passwordmanager.licensing.LicenseStore
import com.brarilia.passwordmanager.utils.SessionTracker
import java.util.Collections

class UpgradeActivity : IabActivity(), PurchaseValidationListener {

    companion object {
        private const val TAG = "UpgradeActivity"
    }

    @BindView(R.id.iab_price_tv)
    lateinit var priceTv: TextView

    @BindView(R.id.iab_but_buy_wallet)
    lateinit var iabButton: Button

    private var progressBar: ProgressBar? = null

    /**
     * When true, the congratulations screen and the error toasts are skipped; processPurchase sets
     * it back to false before each validation.
     */
    private var sentToBackend: Boolean = false

    /**
     * Set only in onInventoryAvailable and read by processPurchase, so a purchase can be processed
     * only after an inventory has arrived.
     */
    protected lateinit var inventory: Inventory

    var sku = ""

    /**
     * Last purchase handed to processPurchase; its sku is recorded in LicenseStore once validation
     * succeeds.
     */
    private var pendingPurchase: Purchase? = null

    /**
     * Filled from AuthContext on the first buy tap and kept afterwards; getDeveloperPayload
     * encodes it.
     */
    private var googleEmail: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so any getSkus call the base class makes from there
        // returns this id rather than the empty default.
        sku = "pasm0"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)
        ButterKnife.bind(this)

        // FLAG_SECURE keeps this window out of screenshots and screen recordings; it is cleared in
        // the other branch so the window always follows the current preference.
        if (AppPreferences.isPreventScreenshots(this@UpgradeActivity)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        progressBar = findViewById(R.id.progress_price_loading)
        // The spinner stays up until onInventoryAvailable shows a price or a validation result
        // arrives.
        showLoading(true)
    }

    override fun onResume() {
        super.onResume()

        // The lock is disarmed while this screen is in front, and armLock in onPause is its
        // counterpart.
        LockAppCompatActivity.disarmLock()
        val view = this.window.decorView

        // Prevent tapjacking ***********************/
        if (AppPreferences.isTapjackingPrevent(this)) {
            // With this on, touches are discarded while another window covers this one.
            view.filterTouchesWhenObscured = true
        } else {
            view.filterTouchesWhenObscured = false
        }
        if (SessionTracker.isTracking(this@UpgradeActivity)) {
            SessionTracker.setTracking(this@UpgradeActivity, false)
        }
    }

    override  fun onBackPressed() {
        // Sets the external-launch flag before closing, instead of the default back handling.
        LockAppCompatActivity.setLaunchingExternal(true)
        finish()
    }

    @OnClick(R.id.iab_but_buy_wallet)
    fun buttonClick(view: View) {
        if (view.getId() == R.id.iab_but_buy_wallet) {
            // The email is read from the signed-in user only once; if the user has no email, the
            // tap throws IllegalStateException and no purchase starts.
            if (googleEmail == null) {
                val authContext = AuthContext.instance
                val user = authContext.getUser().email
                googleEmail = user
            }
            if (googleEmail == null) {
                throw IllegalStateException("ILLEGAL ACTION: Starting purchase without setting googleEmail. googleEmail is null");
            }
            // A ready helper starts the purchase at once. Otherwise setup runs first and the
            // purchase starts only if setup succeeds; a failed setup is dropped without any
            // message.
            if (iabHelper != null && iabHelper.isSetupDone) {
                startPurchase(sku)
            } else {
                iabHelper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                    override fun onSetupFinished(result: IabResult) {
                        if (!result.isSuccess) return
                        if (iabHelper == null) return

                        startPurchase(sku);
                    }
                })
            }
        }
    }

    override fun onPause() {
        LockAppCompatActivity.armLock()
        super.onPause()
    }

    private fun showLoading(isLoading: Boolean) {
        progressBar?.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
    }

    override fun onInventoryAvailable(inventory: Inventory?) {
        if (inventory == null) {
            return
        }

        this.inventory = inventory

        // The list holds only sku, so the loop body runs once. The price comes from the store
        // details, or from the fallback text when getSkuDetails returns null.
        var skus: List<String> = Collections.singletonList(sku);
        for (s in skus) {
            if (s.equals(sku, ignoreCase = true)) {
                val skuDetails = inventory.getSkuDetails(s);
                // fallback price when the store returns no details
                val price = if (skuDetails != null) skuDetails.mPrice else "24.95 euro"
                priceTv.text = String.format(getString(R.string.iab_landing_only), price)
                showLoading(false)
            }
        }

        // The break stops after the first purchase that LicenseHelper.isValid accepts, so at most
        // one validation request is sent per inventory.
        val purchases = inventory.getAllPurchases()
        var validPurchaseAtGoogleFound = false
        for (purchase in purchases) {
            if (!LicenseHelper.isValid(purchase)) continue
            validPurchaseAtGoogleFound = true
            processPurchase(purchase)
            break
        }
        if (!validPurchaseAtGoogleFound) {
            showLoading(false)
        }
    }

    override fun getSkus(): Collection<String?>? {
        return Collections.singletonList(sku)
    }

    /**
     * Example: a null or empty email gives a null payload; any other value is passed through
     * LicensingUtils.encodeEmail.
     */
    override fun getDeveloperPayload(): String? {
        return if (googleEmail.isNullOrEmpty()) {
            null
        } else {
            LicensingUtils.encodeEmail(googleEmail)
        }
    }

    override fun onPurchaseCompleted(purchase: Purchase) {
        processPurchase(purchase);
    }

    /**
     * Send the purchase to backend for validation.
     *
     * @param purchase purchase to be sent to backend
     */
    private fun processPurchase(purchase: Purchase) {
        // sentToBackend is reset to false for each purchase, so a later successful validation
        // opens the congratulations screen and errors show a toast.
        val isSubsRetry = false

        pendingPurchase = purchase
        sentToBackend = isSubsRetry

        // The inventory must hold details for the purchased sku; without them an
        // IllegalArgumentException is thrown and nothing is sent.
        val skuDetails = inventory.getSkuDetails(purchase.sku)

        if (skuDetails != null) {
            LicensingUtils.sendPurchaseToBackend(
                this@UpgradeActivity, purchase, skuDetails, "pass0",
                LicenseHelper.licenseKey, this
            )
        } else {
            throw IllegalArgumentException("No sku details for " + purchase.sku + " purchase cannot be processed by the server.");
        }
    }

    /**
     * result is the numeric code that showPurchaseError maps to a message; that call also finishes
     * the activity.
     */
    public override fun onValidationError(result: Int) {
        showPurchaseError(result)
        showLoading(false)
    }

    public override fun onValidationFinished(success: Boolean) {
        showLoading(false)
        if (success) {
            // The sku is recorded only when a purchase is pending, while LicenseStore.activate
            // runs on every success.
            pendingPurchase?.let {
                LicenseStore.record(it.sku)
            }
            LicenseStore.activate()
            if (!sentToBackend) {
                val i = Intent(this, IABCongratulationsActivity::class.java)
                // The congratulations screen is started before finish(), so it takes this screen's
                // place.
                i.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
                i.putExtra(
                    "launch_mode",
                    IABCongratulationsActivity.IABFinishMode.IAB_BUY_SUCCESS
                )
                startActivity(i)
            }
            finish()
        } else {
            // A failed validation is reported as code 911, which showPurchaseError maps to the
            // invalid-purchase message.
            showPurchaseError(911)
        }
    }

    private fun showPurchaseError(error: Int) {
        // codes -7 and -2 show no message
        if (!sentToBackend && error != -7 && error != -2) {
            // Example: 913 gives the invalid-purchase text, 916 the transaction-assigned text, and
            // 912 or any unlisted code such as 0 the try-again-later text.
            val msgId = when (error) {
                911, 913, 914, 915 -> R.string.iab_error_invalid_purchase
                912 -> R.string.iab_error_try_again_later
                916 -> R.string.iab_error_transaction_assigned
                else -> R.string.iab_error_try_again_later
            }

            Toast.makeText(this, getString(msgId), Toast.LENGTH_LONG).show()
        }
        // Runs even when no toast was shown, so every error closes the screen.
        finish()
    }

    override  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 7643 is handled: RESULT_OK sets the external-launch flag and keeps the
        // screen, and any other result closes it.
        if (requestCode == 7643) {
            if (resultCode == Activity.RESULT_OK) {
                LockAppCompatActivity.setLaunchingExternal(true)
            } else {
                finish()
            }
        }
    }
}
