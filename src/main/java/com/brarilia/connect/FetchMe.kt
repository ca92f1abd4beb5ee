package com.brarilia.connect

import api.model.Result2
import api.model.UserResourceDescriptor
import retrofit2.HttpException

suspend inline fun ConnectClient.fetchMe(onResult: (Result2<UserResourceDescriptor?>) -> Unit) {
    val operation = "me"
    try {
        onResult(Result2.Success(getUser()))
    } catch (e: HttpException) {
        // Listed before the Exception clause, which would also catch this Retrofit HttpException
        // and report it as fatal.
        onResult(parseHttpError(e))
    } catch (e: Exception) {
        val failure = e.toConnectException<UserResourceDescriptor>()
        logger.error("guardExceptions", message = "fatal exception executing '$operation'", cause = failure)
        onResult(
            Result2.Error(
                "-1",
                error = "fatal exception executing '$operation' $failure"
            )
        )
    }
}
