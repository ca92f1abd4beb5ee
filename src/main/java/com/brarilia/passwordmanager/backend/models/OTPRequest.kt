/*
 * Converts between wire JSON and the OTP approval models, using the device file key for
 * ENC_-tagged fields. Both functions return null instead of throwing, so callers must handle a
 * missing key, bad JSON or a cipher failure.
 */
package com.brarilia.passwordmanager.backend.models

import android.content.Context
import app.crypto.keystore.KeyStoreManager
import app.di.AppComponentHolder
import com.brarilia.passwordmanager.data.filemanager.FileKeyCipher
import com.brarilia.passwordmanager.utils.AppUtils

fun parseOTPApprovalRequest(otpApprovalRequest: String): OTPApprovalRequest? {
    return try {
        // Gson parses the JSON and decrypt() unwraps the ENC_ fields; malformed input or a failed
        // decryption gives null.
        AppComponentHolder.getAppComponent().gson.fromJson(otpApprovalRequest, OTPApprovalRequest::class.java).decrypt()
    } catch (throwable: Throwable) {
        null
    }
}

fun createOTPApprovalResponse(context: Context, authToken: String, requestId: String, otpCode: String, otpTimestamp: String, otpExpirationTimestamp: String): OTPApprovalResponse? {
    return try {
        val appKey = KeyStoreManager.getFileKey() ?: return null
        // The ENC_ tag lets the receiving side recognise encrypted values, as
        // OTPApprovalRequest.decrypt does.
        val encryptedOTP = "ENC_${FileKeyCipher.encryptMessage(otpCode, appKey)}"
        val encryptedTimestamp = "ENC_${FileKeyCipher.encryptMessage(otpTimestamp, appKey)}"
        val encryptedValidUntil = "ENC_${FileKeyCipher.encryptMessage(otpExpirationTimestamp, appKey)}"
        val id = AppUtils.generateUniqueId()
        // callbackId ties this response to the request it answers, while id is freshly generated.
        OTPApprovalResponse(context, OTPApprovalResponseBody(id, OTPApprovalResponseEvent(payload = OTPApprovalResponsePayload(encryptedOTP, encryptedTimestamp, encryptedValidUntil),
                callbackId = requestId)), authToken)
    } catch (throwable: Throwable) {
        null
    }
}
