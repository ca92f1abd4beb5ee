/*
 * Account, domain and device of an OTP request, plus whether approval is requested.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

class OTPApprovalRequestPayload(var accountId: String, var domain: String, var device: String, var requestApproval: Boolean = false) : GSONModel
