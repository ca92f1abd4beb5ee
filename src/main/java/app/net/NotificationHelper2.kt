package app.net

import android.content.Context
import app.authenticator.model.Authenticator2
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.utils.DateHelper

/**
 * Answers an OTP approval request: the current code with the start and end of its 30-second
 * period, sent to the backend. Returns whether the backend accepted it.
 */
object NotificationHelper2 {
    fun sendApproval(authenticator: Authenticator2, context: Context, requestId: String): Boolean {
        val periodStart = System.currentTimeMillis() / 1000 / 30 * 30
        return PMRequestHandler.sendOtpResponse(
            context,
            requestId,
            authenticator.generateCode(),
            DateHelper.formatUnixSeconds(periodStart),
            DateHelper.formatUnixSeconds(periodStart + 30)
        )
    }
}
