/*
 * Handles the broadcasts from OTP notification actions. Each broadcast first stops the timer and
 * removes the OTP notification, then rebuilds the request from the extras and branches on the
 * message string. Dismiss and decline only track events, view opens the request screen, and fill
 * queues the approval worker. Every path ends by cancelling the clear-notification worker.
 */
package com.brarilia.passwordmanager.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brarilia.passwordmanager.authenticator.activities.OtpRequestActivity
import com.brarilia.passwordmanager.backend.models.OtpRequest
import com.brarilia.passwordmanager.services.OtpApproveNotificationWorker
import com.brarilia.passwordmanager.services.OtpClearNotificationWorker
import com.brarilia.passwordmanager.tracking.TrackingEvents

class OTPNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        NotificationHelper.clearOtpNotification(context)

        // A null result skips all request actions, but the notification is still cleared and the
        // worker is still cancelled.
        val otpRequest: OtpRequest? = intent.intentToOtpRequest()

        // A missing or unknown message matches no branch and falls through to the final cancel.
        when (intent.getStringExtra("com.brarilia.passwordmanager.message")) {
            "com.brarilia.passwordmanager.message.DISMISSED" -> {
                otpRequest?.trackOtpEvent(
                    TrackingEvents.otpNotificationDismissed,
                    mapOf("type" to "user")
                )
            }
            "com.brarilia.passwordmanager.message.VIEW" -> {
                otpRequest?.trackOtpEvent(TrackingEvents.otpScreenShown)
                otpRequest?.let { OtpRequestActivity.start(context, it) }
            }
            "com.brarilia.passwordmanager.message.FILL" -> {
                otpRequest?.let {
                    OtpApproveNotificationWorker.enqueueNotification(
                        context,
                        it.requestId,
                        otpRequest.accountId
                    )
                    otpRequest.trackOtpEvent(
                        TrackingEvents.otpNotificationClicked,
                        mapOf("button" to "Approve")
                    )
                }
            }
            "com.brarilia.passwordmanager.message.DECLINE" -> {
                otpRequest?.trackOtpEvent(
                    TrackingEvents.otpNotificationClicked,
                    mapOf("button" to "Deny")
                )
            }
        }

        OtpClearNotificationWorker.cancelClearNotification(context)
    }

}
