/*
 * Reads the stored user profile and returns its email, treating a profile without an email as
 * fatal: it reports the error, logs the user out and throws.
 */
package com.brarilia.passwordmanager.data.dataRepos

import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.brarilia.oauth2.model.UserProfile
import app.security2.SettingsStore
import crash.CrashReporter

class UserEmailResolver() {
    /**
     * A null or empty stored profile yields null instead of a parsed profile.
     */
    fun currentUserProfile(): UserProfile? =
        SettingsStore.getUserProfile()?.takeIf { it.isNotEmpty() }?.let { UserProfile(it) }
    fun currentEmail(): String? {
        val current = currentUserProfile()
        val email = current?.email
        if (current != null && (email == null || email.isEmpty())) {
            val error = "Empty email with non null user profile"
            CrashReporter.getInstance().recordException(RuntimeException(error))
            LogoutUtils.logout(
                PManagerApplication.instance,
                LogoutUtils.LogoutType.USER_PROFILE_ERROR
            )
            throw IllegalStateException(error)
        }
        // Null here only means that no profile is stored.
        return email
    }
}
