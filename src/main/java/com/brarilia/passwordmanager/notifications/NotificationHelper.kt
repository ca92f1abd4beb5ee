/*
 * Posts the app's notifications: a master-password prompt or a generic message on an
 * account-alerts channel that opens SplashActivity, and one-time-password notifications on a
 * high-importance OTP channel. An OTP request is matched to its authenticator on an IO coroutine,
 * then shown either as an approval notification with approve and deny buttons or as a countdown
 * that is re-posted on each timer tick with a freshly generated code. Each OTP action is a
 * broadcast to OTPNotificationReceiver that carries the request as extras plus a message string
 * naming the action. All OTP notifications share id 84022 and one companion-held timer, so a
 * running countdown is stopped before another OTP notification is shown or cleared. The OTP
 * channel is only created through createOtpChannel, not by the posting paths here.
 */
package com.brarilia.passwordmanager.notifications

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.SplashActivity
import com.brarilia.passwordmanager.backend.models.OtpRequest
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.utils.CountdownTimer
import com.brarilia.passwordmanager.utils.IntentFlags
import com.brarilia.passwordmanager.utils.IconUtils
import app.net.AccountStore
import app.authenticator.model.Authenticator
import app.image.loadBitmapFromUrl
import util.HtmlUtils.fromHtml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationHelper(base: Context) : ContextWrapper(base) {
    /**
     * Cast to a nullable type, so a missing service gives null and the ?. calls below are skipped
     * instead of throwing.
     */
    private val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

    private val channelId: String = "com.brarilia.passwordmanager.AccountNotificationChannel"
    private val channelName: String = getString(R.string.channel_account_alerts)

    /**
     * Only reached when SDK_INT is at least O, because NotificationChannel does not exist below
     * that. It runs before every account notification; re-creating a channel with the same id
     * leaves the user's settings for it in place.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createAccountNotificationChannel() {
        val accountsChannel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )

        with(accountsChannel) {
            enableLights(true)
            lightColor = Color.RED
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        notificationManager?.createNotificationChannel(accountsChannel)
    }

    /**
     * Returns at once, because the lookup and posting run later on GlobalScope. The received event
     * at 71 is therefore tracked before anything is shown, and it is tracked even when no
     * authenticator matches accountId, in which case nothing is posted.
     */
    fun createOTPNotification(otpRequest: OtpRequest?) {
        if (otpRequest == null) return

        GlobalScope.launch(Dispatchers.IO) {
            val account = AccountStore.getAuthenticator(otpRequest.accountId)
            account?.let { decideOtpNotificationType(otpRequest, account) }
        }

        otpRequest.trackOtpEvent(TrackingEvents.otpRequestReceived)
    }

    /**
     * The icon URL is derived from the request domain, and the loaded bitmap may be null; in that
     * case the notification simply has no large icon. A callback value of true gives the approve
     * or deny form, and false gives the live-code countdown.
     */
    private suspend fun decideOtpNotificationType(otpRequest: OtpRequest, it: Authenticator) {
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        val iconUrl = IconUtils.getIconUrl(otpRequest.domain)
        val iconBitmap = loadBitmapFromUrl(this, iconUrl)

        when (otpRequest.callback) {
            true -> showOtpFillNotification(notificationManagerCompat, otpRequest, iconBitmap)
            false -> showOtpTimerNotification(notificationManagerCompat, otpRequest, it, iconBitmap)
        }
    }

    /**
     * Every OTP PendingIntent has the same action and target class, and extras do not tell
     * PendingIntents apart. The separate request codes (84501 view, 84502 dismiss, 84503 fill,
     * 84504 decline) keep the four from collapsing into one.
     */
    private fun createDismissIntent(otpRequest: OtpRequest): PendingIntent {
        val dismissIntent = Intent("com.brarilia.passwordmanager.action.OTP").apply {
            putExtra("com.brarilia.passwordmanager.message", "com.brarilia.passwordmanager.message.DISMISSED")
            val otpRequestBundle: Bundle = Bundle()
            putExtras(otpRequestBundle.putOtpRequestExtras(otpRequest))
            setClass(this@NotificationHelper, OTPNotificationReceiver::class.java)
        }
        return PendingIntent.getBroadcast(
            this@NotificationHelper,
            84502,
            dismissIntent,
            IntentFlags.flags()
        )
    }

    private fun createViewIntent(otpRequest: OtpRequest): PendingIntent {
        val viewIntent = Intent("com.brarilia.passwordmanager.action.OTP").apply {
            putExtra("com.brarilia.passwordmanager.message", "com.brarilia.passwordmanager.message.VIEW")
            val otpRequestBundle: Bundle = Bundle()
            putExtras(otpRequestBundle.putOtpRequestExtras(otpRequest))
            setClass(this@NotificationHelper, OTPNotificationReceiver::class.java)
        }
        return PendingIntent.getBroadcast(
            this@NotificationHelper,
            84501,
            viewIntent,
            IntentFlags.flags()
        )

    }

    /**
     * Shows a notification asking the user to enter the master password.
     */
    fun showEnterMasterPasswordNotification() {
        logEvent(TrackingEvents.migrationUnlockNotificationShown)
        buildAndShowNotification(
            R.string.enter_mp_notification_title,
            null,
            84023
        )
    }

    /**
     * Every generic notification uses id 84021, so a new one replaces the one still showing.
     */
    fun showGenericNotification(@StringRes titleRes: Int, @StringRes messageRes: Int?) {
        buildAndShowNotification(titleRes, messageRes, 84021)
    }

    /**
     * notificationId is also used as the request code of the content PendingIntent, so each id
     * gets its own launch intent.
     */
    private fun buildAndShowNotification(
        @StringRes titleRes: Int,
        @StringRes messageRes: Int?,
        notificationId: Int
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createAccountNotificationChannel()
        }

        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_round))
                .setContentTitle(getString(titleRes))
                .setAutoCancel(true)
        // With a null messageRes, the notification shows only its title.
        messageRes?.let { notificationBuilder.setContentText(getString(it)) }

        val resultIntent = Intent(this, SplashActivity::class.java)
        // Only the master-password notification (84023) marks the launch intent, so SplashActivity
        // can tell that it was opened from that prompt.
        if (notificationId == 84023) {
            resultIntent.putExtra("enter_mp_notification", true)
        }

        // The back stack is built from SplashActivity's declared parent activities, with the
        // SplashActivity intent placed on top.
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addParentStack(SplashActivity::class.java)
        stackBuilder.addNextIntent(resultIntent)
        notificationBuilder.setContentIntent(
            stackBuilder.getPendingIntent(
                notificationId,
                IntentFlags.flags()
            )
        )

        val notification: Notification = notificationBuilder.build()

        notificationManager?.notify(notificationId, notification)
    }

    private fun showOtpFillNotification(
        notificationManagerCompat: NotificationManagerCompat,
        otpRequest: OtpRequest,
        iconBitmap: Bitmap?
    ) {
        val viewIntent = createViewIntent(otpRequest)
        val dismissIntent = createDismissIntent(otpRequest)

        val fillIntent = Intent("com.brarilia.passwordmanager.action.OTP").apply {
            putExtra("com.brarilia.passwordmanager.message", "com.brarilia.passwordmanager.message.FILL")
            val otpRequestBundle: Bundle = Bundle()
            putExtras(otpRequestBundle.putOtpRequestExtras(otpRequest))
            setClass(this@NotificationHelper, OTPNotificationReceiver::class.java)
        }
        val fillPendingIntent =
            PendingIntent.getBroadcast(this, 84503, fillIntent, IntentFlags.flags())

        val declineIntent = Intent("com.brarilia.passwordmanager.action.OTP").apply {
            putExtra("com.brarilia.passwordmanager.message", "com.brarilia.passwordmanager.message.DECLINE")
            val otpRequestBundle: Bundle = Bundle()
            putExtras(otpRequestBundle.putOtpRequestExtras(otpRequest))
            setClass(this@NotificationHelper, OTPNotificationReceiver::class.java)
        }

        val declinePendingIntent =
            PendingIntent.getBroadcast(this, 84504, declineIntent, IntentFlags.flags())

        val notification = buildApprovalNotification(
            this,
            otpRequest.domain,
            otpRequest.device,
            iconBitmap, viewIntent,
            fillPendingIntent,
            declinePendingIntent,
            dismissIntent
        )

        // The countdown from an earlier timer-type request is stopped first; otherwise its next
        // tick would overwrite this approval notification under the shared id 84022.
        resetOtpTimer()
        postNotification(notificationManagerCompat, notification)
    }

    private fun showOtpTimerNotification(
        notificationManagerCompat: NotificationManagerCompat,
        otpRequest: OtpRequest,
        it: Authenticator,
        iconBitmap: Bitmap?
    ) {

        val viewIntent = createViewIntent(otpRequest)
        val dismissIntent = createDismissIntent(otpRequest)

        // Each tick builds the whole notification again, with a new code from the authenticator
        // and the seconds left. The only-alert-once settings mean these repeated posts update the
        // notification silently instead of alerting again.
        otpTimer.startCountdown { timeLeft ->
            val notification = buildTimerNotification(
                this,
                otpRequest.domain,
                it.generateCode(),
                iconBitmap, viewIntent,
                dismissIntent,
                timeLeft
            )

            postNotification(
                notificationManagerCompat,
                notification
            )
        }
    }


    companion object {
        /**
         * Shared by every helper instance and by the receiver through the companion functions;
         * after being stopped it is replaced rather than reused.
         */
        private var otpTimer = CountdownTimer()

        private fun createNotificationChannel(
            context: Context,
            channelId: String,
            channelName: String,
            description: String,
            useHighImportance: Boolean
        ) {
            // The OTP channel passes true here, so its notifications can appear as heads-up
            // alerts.
            val importance =
                if (useHighImportance) NotificationManager.IMPORTANCE_HIGH
                else NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(channelId, channelName, importance)
            channel.description = description

            // Unlike the instance field, this is a non-null cast, so a missing service would throw
            // here.
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        fun createOtpChannel(context: Context) {
            val channelName = context.getString(R.string.otp_notification_channel_name)
            val channelDescription = context.getString(R.string.otp_notification_channel_description)
            createNotificationChannel(
                context,
                "pwm_otp_notification",
                channelName,
                channelDescription,
                true
            )
        }

        private fun buildApprovalNotification(
            context: Context,
            domain: String,
            device: String,
            iconBitmap: Bitmap?,
            viewIntent: PendingIntent?,
            fillPendingIntent: PendingIntent,
            declinePendingIntent: PendingIntent,
            dismissIntent: PendingIntent?
        ): Notification {

            // The title is formatted with the requesting domain and the body with the device name.
            val title = context.getString(R.string.otp_notification_approve_type_title, domain)
            val message = context.getString(R.string.otp_notification_approve_type_body, device)

            val approveButtonTitle = context.getString(R.string.otp_notification_approve)
            val denyButtonTitle = context.getString(R.string.otp_notification_deny)

            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, "pwm_otp_notification").apply {
                    setSmallIcon(R.drawable.status_bar_notification_icon)
                    setContentTitle(title)
                    setContentText(message)
                    setLargeIcon(iconBitmap)
                    setStyle(
                        NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(message)
                    )
                    setContentIntent(viewIntent)
                    priority = NotificationCompat.PRIORITY_HIGH
                    setOnlyAlertOnce(true)
                    // Icon 0 means the buttons have no icon; approve sends the FILL broadcast and
                    // deny sends DECLINE.
                    addAction(0, approveButtonTitle, fillPendingIntent)
                    addAction(0, denyButtonTitle, declinePendingIntent)
                    // SECRET keeps the notification off the lock screen; swiping it away fires the
                    // DISMISSED broadcast.
                    setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    setDeleteIntent(dismissIntent)
                }
            return notificationBuilder.build()
        }

        private fun buildTimerNotification(
            context: Context,
            domain: String,
            otp: String,
            iconBitmap: Bitmap?,
            viewIntent: PendingIntent?,
            dismissIntent: PendingIntent?,
            timer: Int
        ): Notification {
            val title = context.getString(R.string.otp_notification_view_type_title)
            // The code and the seconds left are formatted into one line, and that line is then
            // embedded with the domain in the expanded body. Both texts are parsed as HTML, so the
            // string resources can carry markup.
            val messageTitle = context.getString(R.string.otp_notification_view_type_countdown, otp, timer)

            val title2 = context.getString(R.string.otp_notification_view_type_body, messageTitle, domain)

            val content: Spanned = fromHtml(messageTitle)
            val content2: Spanned = fromHtml(title2)

            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, "pwm_otp_notification").apply {
                    setSmallIcon(R.drawable.status_bar_notification_icon)
                    setContentTitle(title)
                    setContentText(content)
                    setLargeIcon(iconBitmap)
                    setStyle(
                        NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(content2)
                    )
                    setContentIntent(viewIntent)
                    priority = NotificationCompat.PRIORITY_HIGH
                    setOnlyAlertOnce(true)
                    setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    setDeleteIntent(dismissIntent)
                }
            return notificationBuilder.build()
        }

        fun cancelMasterPasswordNotification(context: Context) {
            cancelNotification(context, 84023)
        }

        fun cancelGenericNotification(context: Context) {
            cancelNotification(context, 84021)
        }

        private fun cancelNotification(context: Context, id: Int) {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.cancel(id)
        }

        /**
         * The timer is stopped before cancelling; otherwise a running countdown could post the
         * notification again right after it is cancelled.
         */
        fun clearOtpNotification(context: Context) {
            resetOtpTimer()
            cancelNotification(context, 84022)
        }

        /**
         * The flags are OR-ed into the existing ones rather than replacing them, and by default
         * the post goes to the shared OTP id 84022.
         */
        fun postNotification(
            notificationManager: NotificationManagerCompat,
            notification: Notification,
            notificationId: Int = 84022,
            flags: Int = Notification.FLAG_ONLY_ALERT_ONCE
        ) {
            notification.flags = notification.flags or flags
            notificationManager.notify(notificationId, notification)
        }

        /**
         * Stops the current countdown and installs a fresh, unstarted timer for the next timer
         * notification.
         */
        fun resetOtpTimer() {
            otpTimer.stop()
            otpTimer = CountdownTimer()
        }
    }
}
