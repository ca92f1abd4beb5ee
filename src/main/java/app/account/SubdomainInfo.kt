/*
 * Immutable subdomain details in which only loginUrl may be null.
 */
package app.account

import com.brarilia.common.GSONModel

class SubdomainInfo(
    val subdomain: String,
    val loginUrl: String?,
    val visible: Boolean,
    val lastUsedAt: String
) : GSONModel {
}
