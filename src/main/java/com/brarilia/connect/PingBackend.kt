/*
 * Pings the backend with the basic token and reports the country code from the response header;
 * errors are mapped as in the other requests.
 */
package com.brarilia.connect

import api.model.Result2
import retrofit2.HttpException

internal suspend fun ConnectClient.pingBackendRequest(onResult: (Result2<String>) -> Unit) {
    val operation = "pingBackend"
    try {
        val response = sendPing(basicToken)
        // A missing header yields an empty string, which is still reported as success.
        val countryCode = response.headers()["x-brarilia-country-code"] ?: ""
        onResult(Result2.Success(countryCode))
    } catch (e: HttpException) {
        onResult(HttpErrorParser.parseHttpError(e))
    } catch (e: Exception) {
        val failure = toConnectException(e, String::class)
        logger.error("guardExceptions", "fatal exception executing '$operation'", failure)
        onResult(
            Result2.Error(
                "-1",
                detail = "fatal exception executing '$operation' $failure"
            )
        )
    }
}
