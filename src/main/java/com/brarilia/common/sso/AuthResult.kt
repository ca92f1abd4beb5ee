package com.brarilia.common.sso

import api.model.Result2 as ConnectResponse
import com.brarilia.oauth2.model.UserProfile

/**
 * Contains the authentication result: either a [UserProfile] with its token,
 * or a [ConnectResponse.Error]
 */
@Suppress("CanSealedSubClassBeObject")
sealed class AuthResult {
    /**
     * token is the trusted token from the response and may be null.
     */
    class Success(val user: UserProfile, val token: String?) : AuthResult()
    class Failure(val error: ConnectResponse.Error) : AuthResult()
}
