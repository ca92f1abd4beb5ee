/*
 * Names the three parent kinds a vault file item can attach to.
 */
package com.brarilia.passwordmanager.data.models.fileModels

enum class VaultFileParentEntityType(val value: String) {
    LOGIN("Login"),
    NOTE("Note"),
    CREDIT_CARD("CreditCard");
}
