/*
 * Fetches the current user and hands the outcome to a callback: success wraps the user, HTTP
 * failures are converted by HttpErrorParser, and any other exception is logged and reported with
 * code "-1".
 */
package com.brarilia.connect

import api.model.Result2
import api.model.UserResourceDescriptor
import retrofit2.HttpException
import retrofit2.Retrofit
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun ConnectClient.meRequest(onResult: (Result2<UserResourceDescriptor>) -> Unit) {
    val operation = "me"
    try {
        onResult(Result2.Success(getUser()))
    } catch (e: HttpException) {
        onResult(HttpErrorParser.parseHttpError(e))
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of reaching the callback as
        // an error.
        throw e
    } catch (e: Exception) {
        val failure = toConnectException(e, UserResourceDescriptor::class)
        logger.error("guardExceptions", "fatal exception executing '$operation'", failure)
        onResult(
            Result2.Error(
                "-1",
                detail = "fatal exception executing '$operation' $failure"
            )
        )
    }
}
