/*
 * Holds a link's two prefixed ids as string items, each stamped with the same timestamp.
 */
package app.authenticator.model

import app.storage.model.StringItem
import com.brarilia.common.GSONModel

class AccountLinkData(
    accountId: String = "",
    authId: String = "",
    timestamp: String = ""
) : GSONModel {
    var accountID = StringItem(accountId, timestamp)
    var authID = StringItem(authId, timestamp)
}
