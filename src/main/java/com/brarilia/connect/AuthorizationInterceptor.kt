/*
 * Adds a bearer token from the token store to outgoing OkHttp requests. When the server answers
 * 401 with a rejected-token error, it refreshes the token through ConnectClient and retries the
 * request once. Requests that already carry an Authorization header are sent unchanged and use the
 * stored token only for a refresh. If no token can be loaded, or the refresh fails with status
 * "602", a response built locally with code 601 or 602 is returned instead of the server's; the
 * 602 case also clears the store.
 */
package com.brarilia.connect

import api.model.OAuthError
import api.model.OAuthTokenDefaults
import api.model.Result2 as Result
import com.google.gson.Gson
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

internal class AuthorizationInterceptor(var tokenPersist: TokenStore) : Interceptor {

    private val utf8Charset = Charset.forName("UTF-8")
    private val tag: String = AuthorizationInterceptor::class.java.simpleName
    private val gson = Gson()
    /**
     * Builds a response locally without touching the network. Protocol, message and request are
     * all set because OkHttp's Response.Builder refuses to build without them.
     */
    private fun unauthorizedResponse(code: Int, request: Request): Response {
        return Response.Builder()
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message("Requires authorization")
            .body(
                """
                        {
                            "error": "",
                            "error_description": "This request needs authorization and no authorization could be loaded. Have you forgot to authenticate user/device? (${request.method}"
                        }
                    """.trimIndent()
                    .toResponseBody("application/json".toMediaType())
            )
            .request(request)
            .build()
    }

    /**
     * peekBody copies up to contentLength bytes without consuming the body, so the same 401 can
     * still be handed back to the caller intact. An empty body yields an empty string, which
     * matches none of the codes that trigger a refresh.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun readErrorCode(response: Response, contentLength: Long): String? {
        return response.peekBody(contentLength)
            .let { errorJson ->
                if (errorJson.contentLength() > 0)
                    gson.fromJson(errorJson.string(), OAuthError::class.java)?.error
                else
                    ""
            }
    }

    override fun intercept(chain: Interceptor.Chain): Response {

        val originalRequest = chain.request()
        // A header set by the caller marks the request as pre-authorized: that header is left
        // untouched, and no stored token is needed up front.
        val preAuth = originalRequest.header("Authorization") != null

        val token = if (preAuth) OAuthTokenDefaults.defaultToken else {
            tokenPersist.load() ?: return unauthorizedResponse(
                601,
                originalRequest
            )
        }

        val joseRequest = originalRequest.newBuilder()
            .also {
                if (!preAuth) {
                    it.addHeader("Authorization", "Bearer ${token.accessToken}")
                    ConnectClient.logger.debug(tag, "Authorization header added")
                }
            }
            .addHeader("Accept", "application/json")
            .addHeader("Content", "application/json")
            .build()

        return chain.proceed(joseRequest).let { originalResponse ->
            if (originalResponse.code != 401)
                return originalResponse

            val contentLength = originalResponse.body?.contentLength()
                ?: return unauthorizedResponse(601, joseRequest)

            // A body that cannot be read or parsed gives null, so the 401 falls to the final else
            // branch and is returned unchanged.
            val errorCode = try {
                readErrorCode(originalResponse, contentLength)
            } catch (e: Exception) {
                null
            }

            // Rejected token: refresh it once and repeat the request with the new one
            if (errorCode == "invalid_client" || errorCode == "invalidated_token" || errorCode == "expired_token") {
                // A request carrying an OAuthRefresh header is never refreshed or retried. Its
                // body is read into a buffer only for the log, with the Authorization value
                // masked, and the 401 is returned.
                if (joseRequest.header("OAuthRefresh") != null) {
                    val body =
                        joseRequest.body?.run {
                            try {
                                Buffer().let { buffer -> writeTo(buffer); buffer.readString(utf8Charset) }
                            } catch (e: IOException) {
                                null
                            }
                        }
                    ConnectClient.logger.error(
                        tag, "pre-authorized call got 401($errorCode) " +
                                "(${joseRequest.method} authorization: ${joseRequest.header("Authorization")?.let { "<redacted>" }} body: $body)"
                    )
                    return@let originalResponse
                }

                // Pre-authorized requests hold the default token, so the refresh must use the
                // stored one; with nothing stored, a 601 response replaces the 401.
                val tokenWrapper = if (token == OAuthTokenDefaults.defaultToken) {
                    tokenPersist.load()
                        ?: return unauthorizedResponse(601, joseRequest)
                } else {
                    token
                }

                ConnectClient.refreshToken(tokenWrapper).run {
                    when (this) {
                        is Result.Success -> {
                            // The 401 is closed before proceeding again, so its connection is
                            // released; the retry's response is returned as is, even if it is
                            // another 401.
                            originalResponse.close()
                            // header() replaces the Authorization value set earlier instead of
                            // adding a second one.
                            chain.proceed(
                                joseRequest.newBuilder().header(
                                    "Authorization",
                                    "Bearer ${result.accessToken}"
                                ).build()
                            )
                        }
                        is Result.Error -> {
                            // Only the status "602" clears the token store and answers 602; any
                            // other error status returns the original 401.
                            if (status == "602") {
                                ConnectClient.logger.error(
                                    tag,
                                    "OAuth token couldn't be refreshed(invalid token or expired refresh token) => current token $tokenWrapper"
                                )
                                tokenPersist.clear()
                                originalResponse.close()
                                unauthorizedResponse(602, joseRequest)
                            } else {
                                originalResponse
                            }
                        }
                    }
                }
            } else {
                originalResponse
            }
        }
    }
}
