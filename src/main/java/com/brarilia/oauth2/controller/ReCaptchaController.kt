/*
 * Runs the SafetyNet reCAPTCHA check for a site token and reports through a ReCaptchaListener: the
 * user-response token on success, or a numeric error code on failure.
 */
package com.brarilia.oauth2.controller

import android.content.Context
import com.brarilia.oauth2.model.ResponseErrorCode
import com.brarilia.oauth2.model.listener.ReCaptchaListener
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.util.concurrent.Executor

class ReCaptchaController {

    private val tag = ReCaptchaController::class.java.simpleName

    fun verifyCaptcha(activity: Context, token: String, reCaptchaListener: ReCaptchaListener) {
        // Each callback runs on a newly started thread, not the main thread, so listeners that
        // touch UI must switch threads themselves.
        val executor = Executor { command -> Thread(command).start() }
        // Service failures arrive as ApiException and pass their status code through; any other
        // exception becomes ResponseErrorUnknown (Integer.MIN_VALUE), so callers can tell known
        // status codes apart from unclassified errors.
        SafetyNet.getClient(activity)
            .verifyWithRecaptcha(token)
            .addOnSuccessListener(executor, OnSuccessListener { response ->
                reCaptchaListener.onCaptchaSuccess(response.tokenResult)
            })
            .addOnFailureListener(executor, OnFailureListener { e ->
                if (e is ApiException) {
                    // An error occurred when communicating with the
                    // reCAPTCHA service. Refer to the status code to
                    // handle the error appropriately.
                    reCaptchaListener.onCaptchaError(e.statusCode)
                } else {
                    // A different, unknown type of error occurred.
                    reCaptchaListener.onCaptchaError(ResponseErrorCode.ResponseErrorUnknown)

                }
            })
    }

}
