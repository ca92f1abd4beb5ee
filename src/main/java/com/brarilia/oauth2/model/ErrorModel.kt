/*
 * One error entry: status, title, detail and the ErrorSource it points at.
 */
package com.brarilia.oauth2.model

import com.brarilia.common.GSONModel

class ErrorModel : GSONModel {
    var source: ErrorSource? = null
    var status: String? = null
    var title: String? = null
    var detail: String? = null
}
