/*
 * Lists the kinds of vault records, each paired with its string form.
 */
package com.brarilia.passwordmanager.data.models

/**
 * These strings also serve as id prefixes, which VaultIds and the vault file helpers match
 * against.
 */
enum class RecordType(val type: String) {
    NOTE("Note"),
    ACCOUNT("Account"),
    ACCOUNTHISTORY("AccountHistory"),
    ADDRESS("Address"),
    AUTHENTICATOR("Auth"),
    ACC_TO_AUTH("AccToAuth"),
    PASSWORD_BREACHES("PasswordBreaches"),
    DELETED_UNKNOWN_BREACH("DeletedUnknownBreach"),
    CARD("CreditCard"),
    TAG("TAG"),
    FILE("File"),
    SUBDOMAIN("Subdomain"),
    UNDEFINED("undefined");
}
