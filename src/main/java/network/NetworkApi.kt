/*
 * Declares the refresh-token grant call that NetworkManager implements, with the client id taken
 * from OAuthHelper.ClientTypeHolder unless the caller passes one.
 */
package network

import app.identity.OAuthHelper
import com.brarilia.oauth2.model.listener.NetworkResultListener

interface NetworkApi {
    fun fetchRefreshAccessToken(
        refreshToken: String, clientId: String = OAuthHelper.ClientTypeHolder.type,
        networkResultListener: NetworkResultListener
    )
}
