/*
 * Response id paired with the otpApproved event sent back.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

class OTPApprovalResponseBody(val id: String, val event: OTPApprovalResponseEvent) : GSONModel
