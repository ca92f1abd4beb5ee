/*
 * Wraps the storage limit and bytes used in the shared base response, read from snake_case JSON
 * keys.
 */
package com.brarilia.passwordmanager.backend.models

import com.google.gson.annotations.SerializedName

data class StorageUsageResponse(val data: StorageUsageData) : BaseResponse()

/**
 * The account's file storage, in bytes.
 */
data class StorageUsageData(
    @SerializedName("bytes_limit") val bytesLimit: Long,
    @SerializedName("bytes_used") val bytesUsed: Long
)
