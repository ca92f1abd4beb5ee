/*
 * Checks the registration credentials, pings the Connect backend and, on the UI thread, either
 * shows the error detail or opens the registration-with-country step using the string the backend
 * returned.
 */
package com.brarilia.passwordmanager.authentication

import com.brarilia.connect.ConnectClient
import api.model.Result2 as Result

class RequestConnectTokenAction(private val fragment: SSOFragment) : () -> Unit {
    fun requestConnectToken() {
        if (fragment.validateRegisterCredentials()) {
            ConnectClient.pingBackend { response: Result<String> ->
                fragment.activity?.runOnUiThread {
                    when (response) {
                        is Result.Error -> {
                            fragment.showErrorMessage(response.detail)
                        }
                        is Result.Success -> {
                            fragment.showRegistrationWithCountry(response.result)
                        }
                    }
                }
            }
        }
    }

    override fun invoke() = requestConnectToken()
}
