/*
 * Registration body: the shared email and token plus key material, an id and two fixed strings.
 */
package com.brarilia.passwordmanager.backend.models.auth

import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

class UserRegisterPayload(
    email: String,
    oeToken: String,
    @field:SerializedName("key") var key: String,
    @field:SerializedName("verify_key") var verifyKey: String,
    @field:SerializedName("distinct_id") var distinctId: String,
    @field:SerializedName("key2") var fileKey: String
) : UserAuthBasePayload(email, oeToken), GSONModel {

    /**
     * Both constant fields go out on every registration, and fileKey is sent under the JSON name
     * "key2".
     */
    @SerializedName("password_hint")
    val passwordHint: String = "webapp"

    @SerializedName("tag")
    val tag: String = "webapp"
}
