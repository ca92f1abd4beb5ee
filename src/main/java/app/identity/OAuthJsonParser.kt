/*
 * Reads OAuth token responses into an OAuthDataHolder and checks the shape of responses. The two
 * token parsers mirror each other: each stores one kind of access token and blanks the other, so
 * after either call the holder keeps only one kind. Missing fields come through optString and
 * optLong as "" or 0 rather than as exceptions.
 */
package app.identity

import com.brarilia.oauth2.model.listener.OAuthDataHolder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object OAuthJsonParser {
    private val TAG: String = OAuthJsonParser::class.java.simpleName
    fun parseAnonymousToken(json: JSONObject, dataHolder: OAuthDataHolder) {
        val accessToken: String = json.optString("access_token")
        val refreshToken: String = json.optString("refresh_token")
        val expiresIn: Long = json.optLong("expires_in")
        dataHolder.savePermanentAnonymousAccessToken(accessToken)
        dataHolder.saveRefreshToken(refreshToken)
        dataHolder.saveExpirationDate(expiresIn)
        dataHolder.savePermanentAccessToken("")
    }

    fun parseToken(json: JSONObject, dataHolder: OAuthDataHolder) {
        val accessToken: String = json.optString("access_token")
        val refreshToken: String = json.optString("refresh_token")
        val expiresIn: Long = json.optLong("expires_in")
        dataHolder.savePermanentAccessToken(accessToken)
        dataHolder.saveRefreshToken(refreshToken)
        dataHolder.saveExpirationDate(expiresIn)
        dataHolder.savePermanentAnonymousAccessToken("")
    }

    fun getTrustedTokenKey(response: JSONObject): String {
        return response.optString("trusted_token_key")
    }

    /**
     * Accepts data either as an object or, when getJSONObject throws because data is an array, as
     * a non-empty array whose first element is checked. Both forms need type and id keys.
     */
    fun hasValidData(response: JSONObject): Boolean {
        if (response.has("data")) {
            try {
                val obj: JSONObject = response.getJSONObject("data")
                return obj.has("type") && obj.has("id")
            } catch (e: JSONException) {
                val array: JSONArray? = response.optJSONArray("data")
                if (array != null && array.length() > 0) {
                    val obj: JSONObject = array.get(0) as JSONObject
                    return obj.has("type") && obj.has("id")
                }
            }
        }
        return false
    }
}
