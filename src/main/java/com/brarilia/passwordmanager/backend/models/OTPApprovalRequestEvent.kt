/*
 * Wraps an OTP request payload in an event named otpRequest by default.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

class OTPApprovalRequestEvent(val name: String = "otpRequest", var payload: OTPApprovalRequestPayload,
                              val callback: Boolean = false) : GSONModel
