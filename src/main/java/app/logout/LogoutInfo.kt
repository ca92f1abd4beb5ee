/*
 * Immutable pair of a logout type and an optional message.
 */
package app.logout

import com.brarilia.passwordmanager.logout.LogoutUtils

class LogoutInfo(
    val logoutType: LogoutUtils.LogoutType,
    val message: String?
)
