/*
 * Authenticated payload reporting a migration status change; the status and error message are
 * nested under data, and the token is sent as auth_token.
 */
package com.brarilia.passwordmanager.backend.models

import android.content.Context
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.backend.models.auth.PMAuthBasePayload
import com.brarilia.passwordmanager.utils.migration.MigrationStatus
import com.google.gson.annotations.SerializedName

class PMMigrationStatusUpdatePayload(@SerializedName("auth_token") val authToken: String, status: MigrationStatus?,
                                     errorMessage: String, context: Context) : PMAuthBasePayload(context), GSONModel {
    /**
     * A null status yields a null value inside data.
     */
    val data: MigrationStatusData = MigrationStatusData(status?.status, errorMessage)
}
