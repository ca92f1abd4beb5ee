package auth

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.GoogleAuthUtil

object GoogleTokenFetcher {

    /** An OAuth token of [account] for [scope]; null when there is no account or none is granted. */
    @JvmStatic
    fun fetchToken(context: Context, account: Account?, scope: String): String? =
        account?.let {
            try {
                GoogleAuthUtil.getToken(context, it, scope)
            } catch (e: Exception) {
                null
            }
        }
}
