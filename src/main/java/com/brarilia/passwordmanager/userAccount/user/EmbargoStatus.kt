package com.brarilia.passwordmanager.userAccount.user

/**
 * Trade-compliance status of this user, with the HTTP code the ip ping answers for it. Stored by
 * name in SettingsStore.
 */
enum class EmbargoStatus(val code: Int) {
    ALLOWED(200),
    RESTRICTED_COUNTRY(403),
    UNAVAILABLE_FOR_LEGAL_REASON(451);

    companion object {
        /**
         * A missing or unknown stored name reads as ALLOWED.
         */
        @JvmStatic
        fun fromValue(value: String?): EmbargoStatus = values().firstOrNull { it.name == value } ?: ALLOWED
    }
}
