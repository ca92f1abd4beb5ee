package com.brarilia.connect

import api.model.AppInstanceDocument
import api.model.AuthResources
import api.model.DeviceAttributesSerializer
import api.model.Result2 as Result
import retrofit2.HttpException

internal suspend fun ConnectClient.updateUserRequest(
    onResult: (Result<AuthResources>) -> Unit,
    userFirstName: String?,
    userLastName: String?,
    userCountry: String?,
) {
    val operation = "updateUser"
    try {
        // checkUstc and its synchronous flag are always sent as true; null names or country are
        // passed through as given.
        val updatedUser = updateUser(
            body = ConnectClient.buildUserResource(
                checkUstc = true,
                checkUstcSync = true,
                firstName = userFirstName,
                lastName = userLastName,
                country = userCountry,
            ),
        )
        // Only user comes from the server; device and app instance are default-constructed objects.
        onResult(Result.Success(
            AuthResources(
                user = updatedUser,
                device = DeviceAttributesSerializer(),
                appInstance = AppInstanceDocument(),
            )
        ))
    } catch(e: HttpException) {
        onResult(HttpErrorParser.parseHttpError(e))
    } catch (e: Exception) {
        val exception = toConnectException(e, AuthResources::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$operation'", exception)
        onResult(Result.Error("-1", detail = "fatal exception executing '$operation' $exception"))
    }
}
