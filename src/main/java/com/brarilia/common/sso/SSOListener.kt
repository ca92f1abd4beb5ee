package com.brarilia.common.sso

import com.brarilia.oauth2.model.UserProfile

/**
 * Listener which will be notified of the login/signup result
 */
interface SSOListener {
    fun onUserReady(userProfile: UserProfile)
    /**
     * The failure wraps the ConnectResponse.Error that describes the problem.
     */
    fun onError(error: AuthResult.Failure)

    val listener: SSOFragment.Placeholder
}
