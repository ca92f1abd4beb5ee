/*
 * Holds one account's ignored breach ids split by source; Brarilia ids are integers, the rest
 * strings, each defaulting empty.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

data class IgnoreBreaches(
    val ignoreBrariliaBreachedWebsite: List<Int> = ArrayList(),
    val ignoreHibpBreachedWebsite: List<String> = ArrayList(),
    val ignoreHibpBreachedAccount: List<String> = ArrayList(),
    val ignoreDependentWarnings: List<String> = ArrayList()
)
