package app.oauth

/**
 * Posted when the reCAPTCHA check fails; errorCode is the HTTP response code of the failure.
 */
data class CaptchaError(val errorCode: Int)
