/*
 * Represents an incoming OTP request and exposes its account, domain, device and approval flag
 * through the request accessors. The accessors read the payload as it stands, so values tagged
 * ENC_ stay encrypted until decrypt() has replaced them in place with their file-key decryption.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.filemanager.FileKeyCipher
import com.brarilia.passwordmanager.data.models.RecordType
import app.crypto.keystore.KeyStoreManager

class OTPApprovalRequest(val id: String, val event: OTPApprovalRequestEvent) : OtpRequest, GSONModel {
    override fun getRequestId(): String {
        return id
    }

    override fun getAccountId(): String {
        // Strips the account record-type prefix and its colon; an id without that prefix is
        // returned unchanged.
        return event.payload.accountId.removePrefix("${RecordType.ACCOUNT.type}:")
    }

    override fun getDomain(): String {
        return event.payload.domain
    }

    override fun getDevice(): String {
        return event.payload.device
    }

    override fun getCallback(): Boolean {
        // Reports the payload's requestApproval flag, not the event's callback field.
        return event.payload.requestApproval
    }

    /**
     * Returns null when no file key exists or any decryption throws; fields already decrypted
     * before the failure stay replaced in this object.
     */
    fun decrypt(): OTPApprovalRequest? {
        val appKey = KeyStoreManager.getFileKey() ?: return null
        try {
            if (event.payload.accountId.startsWith("ENC_", ignoreCase = true)) {
                event.payload.accountId = FileKeyCipher.decryptMessage(event.payload
                        .accountId.removePrefix("ENC_"), appKey)
            }
            if (event.payload.domain.startsWith("ENC_", ignoreCase = true)) {
                event.payload.domain = FileKeyCipher.decryptMessage(event.payload
                        .domain.removePrefix("ENC_"), appKey)
            }
            if (event.payload.device.startsWith("ENC_", ignoreCase = true)) {
                event.payload.device = FileKeyCipher.decryptMessage(event.payload
                        .device.removePrefix("ENC_"), appKey)
            }
        } catch (throwable: Throwable) {
            return null
        }
        return this
    }
}
