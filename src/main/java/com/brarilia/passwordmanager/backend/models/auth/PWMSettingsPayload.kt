/*
 * Request body pairing an auth token and a user object with whatever PMAuthBasePayload derives
 * from the Context.
 */
package com.brarilia.passwordmanager.backend.models.auth

import android.content.Context
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.backend.models.UserUpdatesBreachChecks

class PWMSettingsPayload(
    context: Context,
    val auth_token: String,
    val user: UserUpdatesBreachChecks
) : PMAuthBasePayload(context), GSONModel
