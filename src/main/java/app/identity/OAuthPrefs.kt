/*
 * Reads the saved OAuth partner id through PrefsHelper's default preferences, and falls back to a
 * built-in partner when none is stored.
 */
package app.identity

import android.content.Context

object OAuthPrefs {
    private const val PREFS_NAME = "OAuthGeneralPrefs"

    private const val PARTNER_KEY = "oauth_partner"
    private const val DEFAULT_PARTNER = "examplecorp"

    const val PING_TIMESTAMP_KEY = "key_ping_timestamp"

    internal fun getPartner(context: Context): String {
        return PrefsHelper.getString(context, PARTNER_KEY, DEFAULT_PARTNER)
    }


}
