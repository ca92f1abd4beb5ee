/*
 * A closed set of outcomes an authentication attempt reports: a connection error or a signed-in
 * user.
 */
package com.brarilia.passwordmanager.authentication

import api.model.Result2
import com.brarilia.oauth2.model.UserProfile

sealed class AuthEvent {
    class ConnectError(val connectError: Result2.Error) : AuthEvent()
    class SignedIn(val user: UserProfile, val message: String?) : AuthEvent()
}
