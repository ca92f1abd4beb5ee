/*
 * Declares three constants in a dialogs package, with no attached data or behavior.
 */
package com.brarilia.passwordmanager.authenticator.dialogs

enum class AuthFtuType {
    ADD_FTU,
    WHAT_IS_2FA,
    ADD_FTU_SCAN;
}
