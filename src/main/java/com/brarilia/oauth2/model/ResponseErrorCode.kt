package com.brarilia.oauth2.model

import com.brarilia.common.R

/**
 * Backend codes are strings, some numeric like "409" and some words like "expired_token", so
 * compare them as text, not as numbers.
 */
object ResponseErrorCode {

    // Email already exist
    const val ResponseCodeEmailAlreadyExist = "21111"
    // The password defined by the user does not meet the required complexity standards.
    const val ResponseCodePasswordComplexityIsLow = "911"
    // app instance already exists
    const val ResponseCodeAppInstanceAlreadyExist = "appInstance_already_exist"
    // app instance pending
    const val ReponseCodeAppInstancePending = "appInstance_already_pending"
    // User account is not yet activated
    const val ResponseCodeDisabledAccount = "disabled_account"
    const val ResponseCodeInvalidCredentials = "invalid_credentials"
    // authentication token expired
    const val ResponseCodeExpiredToken = "expired_token"
    // DuplicateTransactionId
    const val ResponseError409 = "409"
    const val ResponseError1101 = "1101"
    const val ResponseError1203 = "1203"
    const val ResponseError1204 = "1204"
    const val ResponseError1005 = "1005"
    const val ResponseError400 = "400"
    const val ResponseError401 = "401"
    const val ResponseError500 = "500"
    // invalid google purchase
    const val ResponseCodeInvalidPurchase = "21410"
    // expired google purchase
    const val ResponseCodeGooglePurchaseExpired = "21447"
    // google purchase already associated to another account
    const val ResponseCodePurchaseAlreadyAssociated = "21445"
    // number of retries exceeded
    const val ResponseCodeRetriesExceeded = "retries_exceeded"
    // invalid otp code and type
    const val ResponseCodeInvalidOtp = "invalid_otp"
    /**
     * Same text as ResponseCodeInvalidOtp, so checks on either constant match the same value.
     */
    const val MessageInvalidOtp = "invalid_otp"
    // expired otp code
    const val ResponseCodeExpiredOtp = "expired_otp"
    // required captcha validation
    const val ResponseCodeRequiredCaptcha = "required_captcha"
    //unknown response error
    const val ResponseErrorUnknown = Integer.MIN_VALUE
    // unknown response pair
    val unknownBackendError = Integer.MIN_VALUE to R.string.backend_unknown_error

}
