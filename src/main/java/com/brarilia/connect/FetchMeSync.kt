/*
 * Returns the current user's result directly instead of through a callback, mapping errors the
 * same way: HTTP failures are parsed, cancellation is rethrown, and other failures are logged.
 */
package com.brarilia.connect

import api.model.Result2
import api.model.UserResourceDescriptor
import retrofit2.HttpException
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun ConnectClient.meSyncRequest(): Result2<UserResourceDescriptor> {
    val operation = "me"
    return try {
        Result2.Success(getUser())
    } catch (e: HttpException) {
        HttpErrorParser.parseHttpError(e)
    } catch (e: CancellationException) {
        // Must come before the generic Exception branch, which would otherwise swallow
        // cancellation.
        throw e
    } catch (e: Exception) {
        val failure = toConnectException(e, UserResourceDescriptor::class)
        logger.error("guardExceptionsSync", "fatal exception executing '$operation'", failure)
        // Every other non-HTTP failure returns code "-1", with the wrapped exception's text appended to
        // the message.
        Result2.Error("-1", "fatal exception executing '$operation' $failure")
    }
}
