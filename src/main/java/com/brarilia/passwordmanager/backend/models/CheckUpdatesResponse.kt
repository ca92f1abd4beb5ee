/*
 * Update-check reply holding the recommended and required Android versions.
 */
package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

data class CheckUpdatesResponse(
        var android: Versions
        ) : GSONModel
