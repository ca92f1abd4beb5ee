/*
 * Login request body; it adds nothing to the shared email-and-token fields.
 */
package com.brarilia.passwordmanager.backend.models.auth

import com.brarilia.common.GSONModel

class UserLoginPayload(email: String?, oeToken: String) : UserAuthBasePayload(email, oeToken), GSONModel
