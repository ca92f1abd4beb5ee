/*
 * Shows an incoming one-time-password request full screen, with the live code, a countdown, and
 * the account's service and username, and lets the user approve, deny or close it. The companion
 * start packs the request into intent extras, and onCreate reads it back, finishes when no request
 * or stored key exists, looks up the views and binds the request. The account is fetched on an IO
 * coroutine and stored in the shared account field on the main thread; from then on, timer ticks
 * and finishes regenerate the code from it. Every button ends in one routine that records the
 * button name, cancels the scheduled notification clearing and finishes; approve first sends the
 * approval on IO.
 */
package com.brarilia.passwordmanager.authenticator.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.core.widget.TextViewCompat
import app.authenticator.model.Authenticator2
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.BaseAppCompatActivity
import com.brarilia.passwordmanager.authenticator.views.AuthProgressView
import com.brarilia.passwordmanager.backend.models.OtpRequest
import com.brarilia.passwordmanager.notifications.intentToOtpRequest
import com.brarilia.passwordmanager.notifications.putOtpRequestExtras
import com.brarilia.passwordmanager.notifications.trackOtpEvent
import com.brarilia.passwordmanager.services.OtpClearNotificationWorker
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.ui.TextSwitcherView
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.utils.MinuteTimer
import com.brarilia.passwordmanager.utils.TickListener
import app.image.GlideImageLoader
import app.image.ImageLoadCallback
import app.crypto.keystore.KeyStoreManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.net.AccountStore
import app.net.NotificationHelper2

/**
 * Acts as the TickListener for the timer started in onStart, which drives the progress animation
 * and the code refresh.
 */
class OtpRequestActivity : BaseAppCompatActivity(), TickListener {


    private lateinit var authCodeSwitcher: TextSwitcherView
    private lateinit var titleTextView: TextView
    private lateinit var progressView: AuthProgressView
    private lateinit var approveGroup: Group
    private lateinit var closeButton: Button
    private lateinit var denyButton: Button
    private lateinit var approveButton: Button
    private lateinit var placeholderIcon: TextView
    private lateinit var serviceIcon: ImageView
    private lateinit var serviceTextView: TextView
    private lateinit var userNameTextView: TextView

    /**
     * Created anew in each onStart and stopped in onStop, so onStop relies on onStart having run
     * first.
     */
    private lateinit var otpCountDown: MinuteTimer
    /**
     * Set only from the intent extras in onCreate; it stays null when they cannot be parsed into a
     * request.
     */
    private var otpRequest: OtpRequest? = null
    /**
     * Stays null until the IO lookup in bindRequest finishes; ticks and the approve button do
     * nothing with the code while it is null.
     */
    private var account: Authenticator2? = null


    companion object {
        fun start(context: Context, otpRequest: OtpRequest) {
            val intent = Intent(context, OtpRequestActivity::class.java)
            // NEW_TASK lets a non-activity context start the screen, and together with CLEAR_TASK
            // it replaces whatever activities that task held; EXCLUDE_FROM_RECENTS keeps it out of
            // the recents list.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtras(Bundle().putOtpRequestExtras(otpRequest))
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_request)

        intent?.let { intent ->
            val request = intent.intentToOtpRequest()
            request?.let {
                otpRequest = it
            }
        }

        // Without a request or a stored key this screen is not shown
        if (otpRequest == null || KeyStoreManager.getKey() == null) {
            // finish only schedules the close, so the view lookups below still run in this call.
            finish()
        }

        titleTextView = findViewById(R.id.tv_title)
        progressView = findViewById(R.id.progress)
        authCodeSwitcher = findViewById(R.id.authCodeSwitcher)
        approveGroup = findViewById(R.id.group_approve)
        closeButton = findViewById(R.id.btn_close)
        denyButton = findViewById(R.id.btn_deny)
        approveButton = findViewById(R.id.btn_approve)
        userNameTextView = findViewById(R.id.username)
        serviceTextView = findViewById(R.id.service)
        serviceIcon = findViewById(R.id.icon)
        placeholderIcon = findViewById(R.id.auth_list_item_error_icon)

        otpRequest?.let {
            bindRequest(it)
        }
    }

    override fun onStart() {
        super.onStart()

        // A fresh timer on every start lets the countdown resume after the screen returns from the
        // background.
        otpCountDown = MinuteTimer()
        otpCountDown.start(this)
    }

    override fun onStop() {
        super.onStop()
        otpCountDown.stop()
    }

    override fun onFinish() {
        // runOnUiThread makes the view updates run on the main thread whichever thread delivers
        // the callback.
        runOnUiThread {
            resetCountdown()
        }
    }

    override fun onTick(millis: Long) {
        // Animates using the remaining millis and regenerates the code on every tick, so the shown
        // code changes as soon as its period rolls over.
        progressView.animateProgress(millis)
        account?.let {
            authCodeSwitcher.switchText(it.generateCode())
        }
    }

    private fun bindRequest(request: OtpRequest) {
        // Bind header title
        if (request.callback) {
            titleTextView.text = getString(R.string.otp_request_approve)
            approveGroup.visibility = View.VISIBLE
        } else {
            titleTextView.text = getString(R.string.dashboard_auto_sign_out_alert_ok_button)
            closeButton.visibility = View.VISIBLE
        }

        GlobalScope.launch(Dispatchers.IO) {
            // If no authenticator matches accountId, nothing is bound and approve stays a no-op.
            val account = AccountStore.getAuthenticator(request.accountId)
            account?.let {
                withContext(Dispatchers.Main) {
                    this@OtpRequestActivity.account = it
                    authCodeSwitcher.switchText(it.generateCode())
                    bindAccount(it)
                }
            }
        }

        approveButton.setOnClickListener {
            // A local copy lets the smart cast work on the mutable field and pins one account for
            // the coroutine.
            val account = account
            if (account != null) {
                GlobalScope.launch(Dispatchers.IO) {
                    NotificationHelper2.sendApproval(
                        account,
                        this@OtpRequestActivity,
                        request.requestId
                    )
                    // Switches back to the main thread because tracking and closing touch the
                    // activity.
                    withContext(Dispatchers.Main) {
                        trackButtonAndClose(request, "Approve")
                    }
                }
            }
        }

        denyButton.setOnClickListener {
            // Deny sends nothing to the backend; the toast appears only once an account is loaded,
            // then the screen closes.
            if (account != null) {
                Toast.makeText(
                    this,
                    R.string.window_manager_analytics_otp_push_notification_inapp_dialog_toast_success,
                    Toast.LENGTH_LONG
                ).show()
            }
            trackButtonAndClose(request, "Deny")
        }

        closeButton.setOnClickListener {
            trackButtonAndClose(request, "Close")
        }
    }

    /**
     * Restarts the progress animation without a millis value and shows a freshly generated code
     * when the timer finishes.
     */
    fun resetCountdown() {
        progressView.animateProgress()
        account?.let {
            authCodeSwitcher.switchText(it.generateCode())
        }
    }

    private fun showServiceIcon(account: Authenticator2) {
        val service = account.service

        // The letter placeholder is made visible first so something shows while the remote icon
        // loads.
        placeholderIcon.visibility = View.VISIBLE

        // An empty service gets a fixed drawable and no network load.
        if (service.isEmpty()) {
            serviceIcon.visibility = View.VISIBLE
            serviceIcon.setImageResource(R.drawable.ic_no_assign_admin)
            placeholderIcon.visibility = View.INVISIBLE
        } else {
            showPlaceholderLetter(service)

            // On success the image replaces the letter; on failure the letter stays and the image
            // view is hidden.
            GlideImageLoader(this)
                .setUrl(AppUtils.getIconUrl(service))
                .setCallback(object : ImageLoadCallback {
                    override fun onResourceReady(bitmap: Bitmap?) {
                        serviceIcon.visibility = View.VISIBLE
                        placeholderIcon.visibility = View.INVISIBLE
                    }

                    override fun onLoadFailed() {
                        serviceIcon.visibility = View.INVISIBLE
                        placeholderIcon.visibility = View.VISIBLE
                    }

                })
                .loadInto(serviceIcon)
        }
    }

    private fun showPlaceholderLetter(service: String) {
        // Show default icon
        val placeholderLetter = service.substring(0, 1).toUpperCase()
        placeholderIcon.text = placeholderLetter

        val bgColor = IconUtils.pickColorForDomain(this, service)
        placeholderIcon.setBackgroundColor(bgColor)
    }

    private fun bindAccount(account: Authenticator2) {
        // An empty service or username gets placeholder text plus a separate text appearance
        // instead of the account value.
        if (account.service.isEmpty()) {
            serviceTextView.text = getString(R.string.authenticator_empty_account_name)
            TextViewCompat.setTextAppearance(serviceTextView, 2131951626)
        } else {
            serviceTextView.text = account.service
            TextViewCompat.setTextAppearance(serviceTextView, R.style.TextAppearance_EmAuth_Account_Title)
        }

        if (account.username.isEmpty()) {
            userNameTextView.text = getString(R.string.authenticator_no_username_placeholder)
            TextViewCompat.setTextAppearance(userNameTextView, 2131951628)
        } else {
            userNameTextView.text = account.username
            TextViewCompat.setTextAppearance(userNameTextView, R.style.TextAppearance_EmAuth_Account_Subtitle)
        }

        // Set icon
        showServiceIcon(account)
    }

    private fun trackButtonAndClose(request: OtpRequest, buttonName: String) {
        // Order is track, then cancel the pending notification-clearing work, then finish; all
        // three buttons end here.
        request.trackOtpEvent(
            TrackingEvents.otpScreenClicked,
            mapOf("button" to buttonName)
        )
        OtpClearNotificationWorker.cancelClearNotification(
            this
        )
        finish()
    }
}
