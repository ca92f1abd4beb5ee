package com.brarilia.passwordmanager.backend.models

/**
 * successCode and status read by isSuccessful come from BaseResponse.
 */
data class StorageUsageResponse(val data: StorageUsageData) : BaseResponse()
