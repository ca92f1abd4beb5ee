/*
 * Process-wide, thread-safe map from a token string to a JSONObject; entries are only overwritten,
 * never removed here.
 */
package app.token.cache

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object TokenJsonCache {
    private val tokenCache = ConcurrentHashMap<String, JSONObject>()

    @JvmStatic
    fun getCachedJson(accessToken: String): JSONObject? {
        return tokenCache[accessToken]
    }

    @JvmStatic
    fun cacheJson(key: String, value: JSONObject) {
        tokenCache[key] = value
    }
}
