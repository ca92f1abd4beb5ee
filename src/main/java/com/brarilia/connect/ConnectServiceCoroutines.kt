/*
 * Turns blocking Retrofit Calls into suspend functions and wraps each ConnectClient.service
 * endpoint in one suspend function. Each await helper runs Call.execute() synchronously inside
 * suspendCancellableCoroutine, so the calling thread is blocked for the whole request, and
 * cancelling the coroutine cancels the Call. Non-2xx responses resume with HttpException and
 * missing bodies with NullPointerException, so every wrapper reports failure by throwing.
 * toConnectException then maps a caught failure to a ConnectException subtype chosen by the model
 * class involved.
 */
package com.brarilia.connect

import api.model.ActionAttributesAdapter
import api.model.ActionAttributesListAdapter
import api.model.AppEventDocument
import api.model.AppInstanceArrayDocument
import api.model.AppInstanceDocument
import api.model.AuthorizationGrant
import api.model.DeploymentUrlResourceDescriptor
import api.model.DeviceAttributesDeserializer
import api.model.DeviceAttributesSerializer
import api.model.DeviceLocationAttributesDeserializer
import api.model.DeviceLocationAttributesSerializer
import api.model.LicenseAttributesSerializer
import api.model.OAuthToken
import api.model.TransactionAttributesDeserializer
import api.model.TransactionAttributesSerializer
import api.model.UserResourceDescriptor
import api.model.ValidationAdapter
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

/**
 * Resumes with the whole Response so callers can read status and headers; unlike the other
 * helpers, it does not check for a null body.
 */
internal suspend fun <T: Any> Call<T>.awaitResponse(): Response<T> {
    return suspendCancellableCoroutine { continuation ->
        try {
            // A failing Call.cancel() is swallowed so the cancellation handler never throws. Registered
            // before execute(), so cancelling the coroutine cancels the request in flight.
            continuation.invokeOnCancellation {
                try {
                    this.cancel()
                } catch (ex: Exception) {
                    // Ignore cancel exception
                }
            }
            val response = execute()
            if (response.isSuccessful) {
                continuation.resume(response)
            } else {
                continuation.resumeWithException(HttpException(response))
            }
        } catch (e: Exception) {
            // Once the coroutine has been cancelled, the exception from the cancelled execute() is
            // not passed on.
            if (!continuation.isCancelled) continuation.resumeWithException(e)
        }
    }
}

/**
 * Resumes with the decoded body only. A 2xx reply without a body, such as a 204 for which Retrofit
 * gives a null body, becomes a NullPointerException.
 */
internal suspend fun <T: Any> Call<T>.awaitResponseBody(): T {
    return suspendCancellableCoroutine { continuation ->
        try {
            continuation.invokeOnCancellation {
                try {
                    this.cancel()
                } catch (ex: Exception) {
                    // Ignore cancel exception
                }
            }
            val response = execute()

            if (response.isSuccessful) {
                val body = response.body()
                if (body == null) {
                    continuation.resumeWithException(
                        NullPointerException("Response body is null: $response"))
                } else {
                    continuation.resume(body)
                }
            } else {
                continuation.resumeWithException(HttpException(response))
            }
        } catch (e: Exception) {
            if (!continuation.isCancelled) continuation.resumeWithException(e)
        }
    }
}

/**
 * Returns the body plus the response headers whose name starts with "x-brarilia", in any case.
 */
internal suspend fun <T: Any> Call<T>.awaitWithHeaders(): Pair<T, Map<String,String?>> {
    return suspendCancellableCoroutine { continuation ->
        try {
            continuation.invokeOnCancellation {
                try {
                    this.cancel()
                } catch (ex: Exception) {
                    // Ignore cancel exception
                }
            }
            val response = execute()

            if (response.isSuccessful) {
                val headersMap = mutableMapOf<String, List<String>>()

                response.headers().toMultimap()?.forEach { (key, values) ->
                    if (key.startsWith(prefix = "x-brarilia", ignoreCase = true)) {
                        headersMap[key] = values
                    }
                }

                // Keeps only the first value per header and lowercases names, so callers can look
                // up "x-brarilia-token" whatever case was sent. Example: two X-Brarilia-Token headers
                // with values a and b give "x-brarilia-token" -> "a".
                val mappedHeaders = headersMap.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }

                val body = response.body()
                if (body == null) {
                    continuation.resumeWithException(
                        NullPointerException("Response body is null: $response"))
                } else {
                    // The header map is empty when no x-brarilia headers arrive, but the body is
                    // still returned.
                    continuation.resume(Pair(body, mappedHeaders))
                }
            } else {
                continuation.resumeWithException(HttpException(response))
            }
        } catch (e: Exception) {
            if (!continuation.isCancelled) continuation.resumeWithException(e)
        }
    }
}

/**
 * The raw ResponseBody is handed to the caller, who owns it and must close it.
 */
suspend fun sendAppEvent(body: AppEventDocument): ResponseBody =
    ConnectClient.service.sendAppEvent(body).awaitResponseBody()

suspend fun postDevice(device: AppInstanceDocument): AppInstanceDocument =
    ConnectClient.service.createAppInstance(device).awaitResponseBody()

/**
 * Sends body for id through the service's registerDevice endpoint and returns the decoded reply.
 */
suspend fun patchLicense(id: String, body: DeviceAttributesSerializer): DeviceAttributesSerializer =
    ConnectClient.service.registerDevice(id, body).awaitResponseBody()

suspend fun createTransaction(body: TransactionAttributesSerializer): TransactionAttributesSerializer =
    ConnectClient.service.createTransaction(body).awaitResponseBody()

suspend fun createUser(authHeader: String, user: UserResourceDescriptor): UserResourceDescriptor =
    ConnectClient.service.createUser(authHeader, user).awaitResponseBody()

/**
 * Each pair is turned into a filter[key] entry by buildFilterMap before the request is built.
 */
suspend fun getAppInstances(vararg filters: Pair<String, String>): AppInstanceArrayDocument =
    ConnectClient.service.getAppInstances(buildFilterMap(filters)).awaitResponseBody()

suspend fun getUser(): UserResourceDescriptor =
    ConnectClient.service.getMe().awaitResponseBody()

suspend fun getDevice(): DeviceAttributesSerializer =
    ConnectClient.service.getMyDevice().awaitResponseBody()

/**
 * Stamps the request grant's grantType onto the returned token. Pairs it with the x-brarilia-token
 * response header, which is null when absent.
 */
suspend fun getPermanentTokenWithHeaders(deviceIdHeader: String, authGrant: AuthorizationGrant, headers: Map<String, String>): Pair<OAuthToken, String?> {
    val (token, headersReturned) = ConnectClient.service
        .getPermanentToken(deviceIdHeader, authGrant, headers)
        .awaitWithHeaders()
        .let { Pair(it.first.apply { grantType = authGrant.grantType }, it.second) }

    // awaitWithHeaders lowercases header names, so this lookup matches the header whatever case
    // the server used.
    return Pair(token, headersReturned["x-brarilia-token"])
}

/**
 * Stamps grantType the same way as the header variant but ignores the response headers.
 */
suspend fun getPermanentToken(deviceIdHeader: String, authGrant: AuthorizationGrant ): OAuthToken =
    ConnectClient.service
        .getPermanentToken(deviceIdHeader, authGrant)
        .awaitResponseBody()
        .apply { grantType = authGrant.grantType }


/**
 * Unlike the token fetches above, the returned token's grantType is left as the server sent it.
 */
suspend fun refreshLicense(refresh: String, authGrant: AuthorizationGrant): OAuthToken =
    ConnectClient.service.refreshAccessToken(refresh, authGrant).awaitResponseBody()

/**
 * The reply body is awaited only so that HTTP errors and missing bodies surface as exceptions; it
 * is then discarded.
 */
suspend fun logout(accessToken: String, refreshToken: String) {
    ConnectClient.service.logout(accessToken, refreshToken).awaitResponseBody()
}

/**
 * Uses awaitResponse, so a successful ping with no body still returns normally, while a non-2xx
 * reply throws HttpException.
 */
suspend fun sendPing(authHeader: String): Response<ResponseBody> =
    ConnectClient.service.ping(authHeader).awaitResponse()

/**
 * With duplicate keys, toMap keeps the last value: (a,1),(a,2) gives filter[a]=2. No filters give
 * an empty map.
 */
fun buildFilterMap(filters: Array<out Pair<String, String>>): Map<String, String> =
    filters.map { Pair("filter[" + it.first + "]", it.second) }.toMap()

suspend fun updateAppInstance(id: String, patch: AppInstanceDocument): AppInstanceDocument =
    ConnectClient.service.updateAppInstance(id, patch).awaitResponseBody()

suspend fun updateUser(body: UserResourceDescriptor): UserResourceDescriptor =
    ConnectClient.service.updateMe(body).awaitResponseBody()

/**
 * Compares clazz with each listed model class by equality, so a subclass of a listed type does not
 * match. Unlisted classes fall back to a plain ConnectException that wraps the same cause.
 */
fun <T: Any> toConnectException(
    cause: Exception,
    clazz: KClass<T>
): ConnectException =
    when (clazz) {
        UserResourceDescriptor::class ->
            ConnectUserResourceException(cause)
        DeviceAttributesSerializer::class, DeviceAttributesDeserializer::class ->
            ConnectDeviceResourceException(cause)
        AppInstanceDocument::class, AppInstanceArrayDocument::class ->
            ConnectAppInstanceResourceException(cause)
        LicenseAttributesSerializer::class, ValidationAdapter::class ->
            ConnectLicenseResourceException(cause)
        ActionAttributesAdapter::class, ActionAttributesListAdapter::class ->
            ConnectActionResourceException(cause)
        DeviceLocationAttributesSerializer::class, DeviceLocationAttributesDeserializer::class ->
            ConnectDeviceLocationResourceException(cause)
        TransactionAttributesSerializer::class, TransactionAttributesDeserializer::class ->
            ConnectTransactionResourceException(cause)
        AppEventDocument::class ->
            ConnectAppEventResourceException(cause)
        DeploymentUrlResourceDescriptor::class ->
            ConnectDeploymentUrlResourceException(cause)
        else -> ConnectException(cause)
    }
