/*
 * Locates an error by a pointer or a parameter name, both optional.
 */
package com.brarilia.oauth2.model

import com.brarilia.common.GSONModel

class ErrorSource : GSONModel {
    var pointer: String? = null
    var parameter: String? = null
}
