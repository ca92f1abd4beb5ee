/*
 * Asks the username breach service about one username and returns a wait time paired with the
 * breach list; the list is null when no breach data came back.
 */
package breach

import app.breach.hibp.HibpBreach
import com.brarilia.passwordmanager.backend.retrofit.UsernameBreachesClient
import com.brarilia.passwordmanager.securityStatus.usernameBreaches.UsernameRateLimitError
import java.net.HttpURLConnection

class UsernameBreachChecker {

    private val breachesService = UsernameBreachesClient.createUsernameBreachesClient()

    fun checkUsername(username: String): Pair<Long, List<HibpBreach>?> {
        // If the call throws, for example on a network failure, the method returns 0 and null
        // instead of passing the exception on.
        val response = runCatching {
            breachesService.getBreachedUsername(username).execute()
        }.getOrNull() ?: return 0L to null
        return when (response.code()) {
            HttpURLConnection.HTTP_OK,
            HttpURLConnection.HTTP_NOT_FOUND -> {
                val waitForRetry = response.headers().get("wait-before")?.toLong() ?: 0L
                waitForRetry to response.body()
            }
            // When rate limited, it returns the retry-after value with a null list, or throws
            // UsernameRateLimitError when that header is absent.
            429 -> {
                response.headers().get("retry-after")?.toLong()?.run {
                    this to null
                } ?: throw UsernameRateLimitError()
            }
            else -> 0L to null
        }
    }
}
