/*
 * Temporary S3 session credentials, mapped from the PascalCase keys AccessKeyId, SecretAccessKey,
 * SessionToken and Expiration.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

class S3SessionCredentials(@SerializedName("AccessKeyId") val accessKeyId: String, @SerializedName("SecretAccessKey") val secretAccessKey: String,
                           @SerializedName("SessionToken") val sessionToken: String, @SerializedName("Expiration") val expiration: String) : GSONModel
