package com.brarilia.passwordmanager.backend

import com.google.gson.annotations.SerializedName

/** Body of v4/push/register. */
class PushTokenPayload(
    @SerializedName("auth_token") val authToken: String?,
    @SerializedName("device_token") val deviceToken: String
)
