/*
 * Approved-OTP event whose callbackId carries the id of the originating request.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

class OTPApprovalResponseEvent(val name: String = "otpApproved", val payload: OTPApprovalResponsePayload, val callbackId: String) : GSONModel
