/*
 * Migration status value plus an error message, serialized under error_message and defaulting to
 * empty.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

data class MigrationStatusData(
        val value: String? = null,
        @SerializedName("error_message")
        val errorMessage: String = "") : GSONModel
