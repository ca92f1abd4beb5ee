package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

/**
 * Body of v4/storage_usage: the backend auth token and the Connect token.
 */
class StorageUsagePayload(
    @field:SerializedName("auth_token") val authToken: String?,
    @field:SerializedName("oe_token") val oeToken: String
) : GSONModel
