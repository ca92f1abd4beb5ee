package com.brarilia.passwordmanager.backend

import com.brarilia.passwordmanager.backend.models.PMAuthResponse

/**
 * Result of a call to the app's sign-in endpoints, as AuthResponseListener reports it.
 */
interface AuthCallback {
    fun onSuccess(response: PMAuthResponse, isLogin: Boolean)

    fun onError(code: Int, message: String)
}
