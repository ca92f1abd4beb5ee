/*
 * Shows the subscription screen and switches to the post-purchase screen once licensing reports
 * pro benefits. onCreate puts SubscriptionFragment in the container and starts observing the
 * shared LicensingViewModel. A true benefits value records the purchase with the view model's
 * subscription type and replaces the container with StartProFragment. While resumed, the activity
 * is registered on the default EventBus and turns IabError events into toasts.
 */
package com.brarilia.passwordmanager.licensing.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.events.IabError
import com.brarilia.passwordmanager.licensing.LicensingTracking
import com.brarilia.passwordmanager.licensing.LicensingViewModel
import com.brarilia.passwordmanager.utils.replaceFragment
import com.brarilia.passwordmanager.R
import de.greenrobot.event.EventBus
import app.ui.subscription.StartProFragment
import app.ui.subscription.SubscriptionFragment

class ProLandingActivity : LockAppCompatActivity() {
    /**
     * Only a value of true acts; false and null are ignored, so the screen stays on the
     * subscription form until benefits are granted.
     */
    private class ProLandingObserver(
        private val viewModel: LicensingViewModel,
        private val activity: ProLandingActivity,
    ) :
        Observer<Boolean?> {
        override fun onChanged(value: Boolean?) {
            if (value == true) {
                //track purchase
                LicensingTracking.trackPurchased(
                    viewModel.subscriptionType
                )

                //open post purchase screen
                activity.showPostPurchaseFragment()
            }
        }
    }

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Opens the post purchase screen once the user has pro benefits.
     */
    private fun observeLicensing() {
        val viewModel = ViewModelProvider(this).get(LicensingViewModel::class.java)
        // Drops observers this activity already attached, so a repeated call leaves a single
        // observer and one change is not tracked as a purchase twice.
        viewModel.benefits.removeObservers(this)
        viewModel.benefits.observe(
            this,
            ProLandingObserver(
                viewModel,
                this
            )
        )
    }

    private fun showPostPurchaseFragment() {
        replaceFragment(this, R.id.container, StartProFragment())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.licensing_pro_landing_activity)
        replaceFragment(this, R.id.container, SubscriptionFragment())
        observeLicensing()
    }

    /**
     * EventBus calls this on the main thread for each posted IabError while the activity is
     * registered; EventBus finds it by this name, hence the unused suppression. Errors not listed
     * below get the Google Play problem message.
     */
    @Suppress("unused")
    fun onEventMainThread(event: IabError) {
        when (event) {
            IabError.PURCHASE_ASSOCIATED_TO_ANOTHER_EMAIL -> {
                Toast.makeText(this, R.string.iab_dialog_purchase_belong_another_live_account, Toast.LENGTH_LONG).show()
            }
            IabError.ERROR_RETRIEVING_PURCHASE_FROM_PWM_SERVER -> {
                Toast.makeText(this, R.string.iab_dialog_contact_support_team, Toast.LENGTH_LONG).show()
            }
            IabError.PURCHASE_PENDING -> {
                Toast.makeText(this, R.string.iab_dialog_purchase_pending, Toast.LENGTH_LONG).show()
            }
            else -> {
                Toast.makeText(this, R.string.iab_dialog_google_play_problem, Toast.LENGTH_LONG).show()
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so error toasts only appear while this screen
        // is in the foreground.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ProLandingActivity::class.java)
            LockAppCompatActivity.launchActivity(context, intent)
        }
    }
}
