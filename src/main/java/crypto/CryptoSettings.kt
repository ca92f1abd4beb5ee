package crypto

import android.content.Context
import prefs.PersistenceUtil

/**
 * The key name and app name the crypto code works under, kept in the app's persistent store.
 */
object CryptoSettings {
    private const val KEY_NAME = "crypto_key_name"
    private const val APP_NAME = "crypto_app_name"

    @JvmStatic
    fun setKeyName(context: Context, keyName: String) = PersistenceUtil.putString(context, KEY_NAME, keyName)

    @JvmStatic
    fun setAppName(context: Context, appName: String) = PersistenceUtil.putString(context, APP_NAME, appName)
}
