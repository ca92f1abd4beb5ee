package com.lanretro.vault

/**
 * Exception whose message is errorMessage, with an optional code, request id and schema errors.
 */
data class VaultSyncError @JvmOverloads constructor(
    val errorMessage: String?,
    val errorCode: Int? = null,
    val requestId: String? = null,
    val schemaErrors: String? = null
) : Exception(errorMessage)
