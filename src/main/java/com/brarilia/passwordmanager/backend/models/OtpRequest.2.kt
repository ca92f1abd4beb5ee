package com.brarilia.passwordmanager.backend.models

/**
 * getCallback reports whether the request asked for approval.
 */
interface OtpRequest {
    fun getRequestId(): String
    fun getAccountId(): String

    fun getDomain(): String
    fun getDevice(): String

    fun getCallback(): Boolean
}
