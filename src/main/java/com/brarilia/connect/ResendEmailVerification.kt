package com.brarilia.connect

import api.model.DocumentBuilders
import api.model.UserResourceDescriptor
import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal suspend fun CoroutineScope.runResendEmailVerification(
    captchaToken: String? = null,
    onResult: (api.model.Result<api.model.UserResourceDescriptor>) -> Unit
) {
    // Used only to label the log entry and failure message.
    val operation = "resendEmailVerification"
    try {
        val user = DocumentBuilders.buildUserDocument {
            configureMeta {
                setSendVerifyEmail(true)
                // The captcha is set only when a token is given; null leaves it out.
                captchaToken?.let { setCaptcha(it) }
            }
        }
        onResult(api.model.Result.Success(
            createUser(
                body = user,
            )
        ))
    } catch(e: HttpException) {
        onResult(HttpErrorParser.parseHttpError(e))
    } catch (e: Exception) {
        val exception = e.toConnectException(UserResourceDescriptor::class)
        ConnectClient.logger.b("guardExceptions", "fatal exception executing '$operation'", exception)
        onResult(api.model.Result.Failure("-1", message = "fatal exception executing '$operation' $exception"))
    }
}
