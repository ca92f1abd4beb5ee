/*
 * OTP code, timestamp and expiry, filled with ENC_-tagged ciphertext by createOTPApprovalResponse.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

class OTPApprovalResponsePayload(val otpCode: String, val otpTimestamp: String, val otpValidUntil: String) : GSONModel
