/*
 * Holds the fields of a failed sign-in or sign-up for event reporting, built either directly or
 * from a Result2.Error, and turns the stored title and auth type into display names.
 */
package com.brarilia.passwordmanager.authentication

import api.model.Result2

data class AuthErrorEventProperties(
        val errorCode: String?,
        val errorTitle: String?,
        val description: String?,
        val authType: String,
        val isLogin: Boolean) {

    // The error code stands in for the title when the title is missing
    constructor(error: Result2.Error?, authType: String, isLogin: Boolean) : this(
            error?.status,
            if (error?.title.isNullOrEmpty()) error?.code else error?.title,
            error?.detail,
            authType,
            isLogin)

    /**
     * Two known title values get readable text; any other title, including null, is returned as it
     * is.
     */
    fun getDisplayErrorTitle(): String? =
            when (errorTitle) {
                "21111" -> "existing account"
                "invalid_credentials" -> "invalid credentials"
                else -> errorTitle
            }

    fun getAuthTypeName() =
            when (authType) {
                SSOFragment.AuthMethod.FACEBOOK.method -> "facebook"
                SSOFragment.AuthMethod.GOOGLE.method -> "google"
                else -> "email"
            }
}
