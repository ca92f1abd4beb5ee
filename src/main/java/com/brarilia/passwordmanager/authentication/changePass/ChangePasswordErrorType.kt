/*
 * Lists the kinds of failure a master password change can report.
 */
package com.brarilia.passwordmanager.authentication.changePass

enum class ChangePasswordErrorType {
    EMPTY, NOT_MATCH, WEAK, OLD_PASS, BREACHED_PASS, FAILED_BREACH_CALL, NETWORK_ERROR
}
