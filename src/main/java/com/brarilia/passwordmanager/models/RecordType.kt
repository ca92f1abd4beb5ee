/*
 * Maps each record kind to a string label held in type.
 */
package com.brarilia.passwordmanager.models

enum class RecordType(val type: String) {
    NOTE("Note"),
    ACCOUNT("Account"),
    ACCOUNTHISTORY("AccountHistory"),
    ADDRESS("Address"),
    /**
     * The label differs from the constant name here ("Auth"), as it does for CARD ("CreditCard"),
     * so read type, not name, when the string is needed.
     */
    AUTHENTICATOR("Auth"),
    ACC_TO_AUTH("AccToAuth"),
    PASSWORD_BREACHES("PasswordBreaches"),
    DELETED_UNKNOWN_BREACH("DeletedUnknownBreach"),
    CARD("CreditCard"),
    TAG("TAG"),
    FILE("File")
}
