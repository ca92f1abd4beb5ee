/*
 * Carries a sync result, optionally tagged with a connection error type.
 */
package com.brarilia.passwordmanager.events

class SyncDataResultsEvent(
    val errorType: ErrorType? = null
) {

    enum class ErrorType {
        CONNECTION_ERROR
    }
}
