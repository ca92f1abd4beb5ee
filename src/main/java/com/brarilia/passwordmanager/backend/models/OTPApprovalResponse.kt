/*
 * Authenticated reply to an OTP request, carrying the response body and auth token under
 * snake_case keys.
 */
package com.brarilia.passwordmanager.backend.models

import android.content.Context
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.backend.models.auth.PMAuthBasePayload

class OTPApprovalResponse(context: Context,
                          val otp_body: OTPApprovalResponseBody,
                          val auth_token: String) : PMAuthBasePayload(context), GSONModel
