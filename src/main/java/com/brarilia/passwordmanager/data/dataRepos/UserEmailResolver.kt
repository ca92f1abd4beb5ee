package com.brarilia.passwordmanager.data.dataRepos

import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.brarilia.oauth2.model.UserProfile
import reporting.ErrorReporter

class UserEmailResolver() {
    fun currentUserProfile(): UserProfile? = UserProfile.current()
    fun currentEmail(): String? {
        val current = currentUserProfile()
        val email = current?.email
        // A profile with a null or empty email is reported, logs the user out, and throws. With no
        // profile at all, null is returned.
        if (current != null && (email == null || email.isEmpty())) {
            val error = "Empty email with non null user profile"
            ErrorReporter.getInstance().record(RuntimeException(error))
            LogoutUtils.logout(
                PManagerApplication.getInstance(),
                LogoutUtils.LogoutType.USER_PROFILE_ERROR
            )
            throw IllegalStateException(error)
        }
        return email
    }
}
