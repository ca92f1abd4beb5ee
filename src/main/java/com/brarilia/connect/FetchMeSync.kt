package com.brarilia.connect

import api.model.Result2
import api.model.UserResourceDescriptor
import retrofit2.HttpException

suspend inline fun ConnectClient.fetchMeSync(): Result2<UserResourceDescriptor?> {
    val operation = "me"
    return try {
        Result2.Success(getUser())
    } catch (e: HttpException) {
        parseHttpError(e)
    } catch (e: Exception) {
        val failure = e.toConnectException<UserResourceDescriptor>()
        logger.error("guardExceptionsSync", message = "fatal exception executing '$operation'", cause = failure)
        // Every non-HTTP failure returns code "-1", with the wrapped exception's text appended to
        // the message.
        Result2.Error("-1", "fatal exception executing '$operation' $failure")
    }
}
