/*
 * Base body for login and registration; Gson writes the fields as "email" and "oe_token" and, by
 * default, leaves out a null email.
 */
package com.brarilia.passwordmanager.backend.models.auth

import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

open class UserAuthBasePayload(
    @field:SerializedName("email") val email: String?,
    @field:SerializedName("oe_token") val oeToken: String
) : GSONModel
