package com.brarilia.passwordmanager.utils.error

/**
 * Errors of the account backend calls.
 */
sealed class PWMException(message: String) : Exception(message) {

    class NetworkException : PWMException("Network error")

    class BadPasswordException : PWMException("Bad password")
}
