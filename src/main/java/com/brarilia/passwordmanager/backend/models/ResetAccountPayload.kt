package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

/**
 * Body of v5/reset: the Connect token of the user whose account is reset, and the environment.
 */
class ResetAccountPayload(
    @field:SerializedName("oe_token") val oeToken: String,
    @field:SerializedName("environment") val environment: String
) : GSONModel
