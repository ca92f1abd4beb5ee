/*
 * Asks the server to resend the verification email by sending, through updateUser, a user document
 * whose meta sets sendVerifyEmail. A captcha token can be added to that meta. Unlike anonymous
 * registration, it takes no mutex.
 */
package com.brarilia.connect

import api.model.DocumentBuilders
import api.model.Result2 as Result
import api.model.UserResourceDescriptor
import retrofit2.HttpException

internal suspend fun ConnectClient.resendEmailVerificationRequest(
    onResult: (Result<UserResourceDescriptor>) -> Unit,
    captchaToken: String? = null
) {
    val operation = "resendEmailVerification"
    try {
        val user = DocumentBuilders.buildUserDocument {
            configureMeta {
                sendVerifyEmail = true
                // A null captcha leaves the meta field unset.
                captchaToken?.let { captcha = it }
            }
        }
        onResult(Result.Success(
            updateUser(
                body = user,
            )
        ))
    } catch(e: HttpException) {
        onResult(HttpErrorParser.parseHttpError(e))
    } catch (e: Exception) {
        // Non-HTTP failures are logged and reported with code "-1".
        val exception = toConnectException(e, UserResourceDescriptor::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$operation'", exception)
        onResult(Result.Error("-1", detail = "fatal exception executing '$operation' $exception"))
    }
}
