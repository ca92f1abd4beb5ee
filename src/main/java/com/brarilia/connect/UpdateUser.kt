package com.brarilia.connect

import api.model.AppInstanceDocument
import api.model.AuthResources
import api.model.DeviceAttributesSerializer
import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal suspend fun CoroutineScope.runUpdateUser(
    onResult: (api.model.Result<api.model.AuthResources>) -> Unit,
    userFirstName: String?,
    userLastName: String?,
    userCountry: String?,
) {
    val operation = "updateUser"
    try {
        // agreed and targeting are always sent as true; null names or country are passed through
        // as given.
        val updatedUser = createUser(
            body = ConnectClient.buildUserResource(
                agreed = true,
                targeting = true,
                firstname = userFirstName,
                lastname = userLastName,
                country = userCountry,
            ),
        )
        // Only user comes from the server; license and device are default-constructed objects.
        onResult(api.model.Result.Success(
            AuthResources(
                user = updatedUser,
                license = DeviceAttributesSerializer(),
                device = AppInstanceDocument(),
            )
        ))
    } catch(e: HttpException) {
        onResult(HttpErrorParser.parseHttpError(e))
    } catch (e: Exception) {
        val exception = e.toConnectException(AuthResources::class)
        ConnectClient.logger.b("guardExceptions", "fatal exception executing '$operation'", exception)
        onResult(api.model.Result.Failure("-1", message = "fatal exception executing '$operation' $exception"))
    }
}
