package app.authenticator.model

import app.storage.model.StringItem
import com.brarilia.common.GSONModel

/**
 * Holds service, username and key as string items, all starting from one timestamp. Authenticator2
 * later updates each item's value and modifiedAt on its own.
 */
class AuthenticatorData(
    service: String = "",
    username: String = "",
    key: String = "",
    timestamp: String = ""
) : GSONModel {
    var service = StringItem(service, timestamp)
    var username = StringItem(username, timestamp)
    var key = StringItem(key, timestamp)
}
