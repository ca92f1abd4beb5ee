package com.brarilia.passwordmanager.data.filemanager

import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.BasicSessionCredentials
import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.S3SessionCredentials
import com.brarilia.passwordmanager.backend.retrofit.IS3CredentialsService
import com.brarilia.passwordmanager.backend.retrofit.S3CredentialsClient
import com.brarilia.passwordmanager.utils.DateHelper
import crash.CrashReporter
import retrofit2.Response

/**
 * AWS Credentials Provider that obtains temporary session credentials from the backend.
 *
 * This implementation fetches session credentials from a server endpoint using retrofit2, caches them,
 * and refreshes when expired. It treats 400, 401 and 403 responses as errors; on 401 it
 * refreshes the token once before retrying.
 */

class S3CredentialsProvider : AWSCredentialsProvider {
    private var sessionCredentials: BasicSessionCredentials? = null
    private var s3Session: S3SessionCredentials? = null
    /**
     * Set only by clearCredentials. Nothing in this class resets it, so a cleared provider stays
     * unusable.
     */
    private var invalidated = false
    private val TAG = "S3CredentialsProvider"

    // Retrofit client for S3 credentials service
    private val credentialsService: IS3CredentialsService = S3CredentialsClient.createClient()

    /**
     * Clears the current credentials and marks the provider as invalid.
     */

    fun clearCredentials() {
        this.sessionCredentials = null
        this.s3Session = null
        this.invalidated = true
    }

    /**
     * Fetches new S3 session Credentials from the backend and updates the internal state.
     *
     * This method handles error flow (e.g., expired token), retry flow after 401 with token refresh,
     * and updates both [sessionCredentials] and [s3Session].
     */
    fun refreshSession() {
        var response = fetchSession()

        // Retried once only. The refresh call's result is not checked, and an exception from it
        // propagates out of refreshSession.
        if (response?.code() == 401) { // Token rejected: refresh it and retry once
            ConnectClient.getStoredToken()?.let { ConnectClient.refreshToken(it) }
            // fetchSession reads the token again, so the retry sends whatever token is current
            // after the refresh.
            response = fetchSession()
        }

        // Clearing both fields keeps isExpired true, so the next getCredentials fetches again.
        if (isErrorResponse(response)) {
            sessionCredentials = null
            s3Session = null
            return
        }

        // When isErrorResponse returned false, the body is non-null.
        response?.body()?.let {
            sessionCredentials = BasicSessionCredentials(
                it.accessKeyId,
                it.secretAccessKey,
                it.sessionToken
            )

            s3Session = it
        }
    }

    /**
     * Calls the remote API to fetch temporary session credentials from the backend.
     *
     * @return A [Response] containing the [S3SessionCredentials] response,
     * or null in case of a fatal HTTP/client error (e.g., network failure).
     *
     */
    fun fetchSession(): Response<S3SessionCredentials>? {
        // The token is read on each call so that a retry picks up a refreshed token.
        val bearerToken = PMRequestHandler.oeToken
        return try {
            credentialsService.getS3Session("Bearer $bearerToken").execute()
        } catch (e: Exception) {
            logError("fetchCredentials(): $e", e)
            null
        }
    }

    /**
     * Determines whether the S3 session Response should be treated as error.
     *
     * @param response The [Response]. This can be null.
     * @return `true` if the response indicates failure (null credentials, 400, 401 or 403);
     *         `false` otherwise.
     */
    fun isErrorResponse (response: Response<S3SessionCredentials>?): Boolean {
       var  isError = true
       var msg = ""
        when {
            // This is also true when response is null, which lets the later branches call
            // response.code() without a safe call.
            response?.body() == null -> { msg = "Response is null" }
            response.code() == 400 -> { msg = "Internal error" }
            response.code() == 401 -> { msg = "Invalid / Expired OE Token" }
            response.code() == 403 -> { msg = "No AGUID in a token" }
            else -> {
                response.isSuccessful
                // Any response with a body and a code other than 400, 401 or 403 counts as
                // success.
                isError = false
            }
        }
        if (isError) logError("Can't get S3Session: $msg")

        return isError
    }

    fun logError(message: String, throwable: Throwable? = null) {
        // Wrapping in RuntimeException gives the report a stack trace, with throwable as its
        // cause.
        CrashReporter.getInstance().report(
            RuntimeException(message, throwable)
        )
    }

    /**
     * Checks whether the current credentials are expired.
     *
     * @return `true` if credentials or session data are missing, or if expired; `false` otherwise.
     */
    private fun isExpired() =
        sessionCredentials == null || s3Session == null ||
            (DateHelper.parseIsoDate(s3Session?.expiration, false) * 1000
                - System.currentTimeMillis()) <= 0L

    /**
     * Returns valid AWS credentials, refreshing them if needed.
     *
     * This method is called by the AWS SDK when it needs to sign a request.
     *
     * @return A valid [AWSCredentials] instance, or null if the provider is invalidated.
     */
    override fun getCredentials(): AWSCredentials? {
        // Checked before expiry, so after clearCredentials no fetch happens here.
        if (invalidated) return null
        // isExpired treats missing fields or an unparsable expiration (read as 0) as expired. An
        // expiration at exactly now is also expired, while one 500 ms ahead is still valid.
        if (isExpired()) refreshSession()

        // This can still be null when the refresh failed.
        return sessionCredentials
    }

    /**
     * Forces a refresh of the session credentials.
     */
    override fun refresh() = refreshSession()

}
