/*
 * Migration status record with last update time and an attempt count defaulting to zero.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

data class PMMigrationStatus(val updated_at: String?, val status: String?, val attempts: Int = 0) : GSONModel
