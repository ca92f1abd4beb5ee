/*
 * Recommended and required app version strings; either may be null.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

data class Versions(
        val recommended: String?,
        val required: String?
) : GSONModel
