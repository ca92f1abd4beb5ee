package com.brarilia.common.sso

import user.UserProfile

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
