package com.brarilia.connect

import api.model.Result2
import retrofit2.HttpException

suspend inline fun ConnectClient.pingBackend(onResult: (Result2<String?>) -> Unit) {
    val operation = "pingBackend"
    try {
        val response = getAppEvent(getBasicToken())
        // A missing country-code header is not an error: the result is then Success with an empty
        // string.
        val countryCode = response.e().e("x-brarilia-country-code") ?: ""
        onResult(Result2.Success(countryCode))
    } catch (e: HttpException) {
        onResult(parseHttpError(e))
    } catch (e: Exception) {
        val failure = e.toConnectException<String>()
        logger.error("guardExceptions", message = "fatal exception executing '$operation'", cause = failure)
        onResult(
            Result2.Error(
                "-1",
                error = "fatal exception executing '$operation' $failure"
            )
        )
    }
}
