/*
 * Lists the kinds of security-status account lists, each pairing a string resource shown as the
 * action bar title with a string sent as the list type in intents.
 */
package com.brarilia.passwordmanager.securityStatus.fragments

import androidx.annotation.StringRes
import com.brarilia.passwordmanager.R

enum class ListType(@StringRes val titleRes: Int, val trackingValue: String) {
    BREACHED_ACCOUNTS(R.string.breach_alert, "breachedAccounts"),
    UNSAFE_WEBSITES(R.string.vulnerable_services, "unsafeWebsites"),
    PASSWORD_STRENGTH(R.string.pc_weak, "passwordStrength"),
    REUSED_PASSWORD(R.string.re_password, "reusedPasswords"),
    IGNORED_ACCOUNTS(R.string.sc_ignoredS, "ignoredAccounts"),
    BREACHED_UNKNOWN(R.string.other_breaches, "otherBreaches");
}
