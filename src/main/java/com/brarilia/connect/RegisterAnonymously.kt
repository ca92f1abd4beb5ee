/*
 * Registers an anonymous user in six dependent steps while holding the shared client mutex. It
 * gets a license token using the basic token, creates a user, patches the license with the
 * hardware id, exchanges the token for a permanent one and saves it, then posts the app instance
 * built from the user and license. The result is reported through onResult.
 */
package com.brarilia.connect

import api.model.AuthResources
import api.model.AuthorizationGrant
import api.model.Result2 as Result
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

internal suspend fun ConnectClient.registerAnonymouslyRequest (
    onResult: (Result<AuthResources>) -> Unit
) {
    // kotlinx Mutex is not reentrant, so calling this while already holding ConnectClient.mutex
    // would suspend forever.
    ConnectClient.mutex.withLock {
        val operation = "registerAnonymously"
        try {
            // 1. Get app's license
            val updatableLicenseToken = refreshLicense(
                ConnectClient.basicToken,
                AuthorizationGrant("client_credentials")
            )
            // Steps 2 to 4 all reuse this bearer header built from the step 1 token.
            val accessToken = "Bearer ${updatableLicenseToken.accessToken}"

            // 2. Create a user
            val user = createUser(
                accessToken,
                ConnectClient.buildUserResource()
            )

            // 3. Patch updatable license with hwId
            val license = patchLicense(
                accessToken,
                ConnectClient.buildDeviceResource(ConnectClient.hwId),
            )

            // 4. Claim updatable license
            val clientId = ConnectClient.clientId
            val permanentToken = getPermanentToken(
                accessToken,
                AuthorizationGrant("authorization_code", clientId),
            )
            // The token is saved before postDevice, so it stays saved even if step 5 then fails
            // and an error is reported.
            ConnectClient.tokenPersist.save(permanentToken)

            // 5. Persist user's device information
            val appInstance = postDevice(
                ConnectClient.buildAppInstanceResource(user, license),
            )

            // 6. Call onResult with the collected resources
            val anonymousData = AuthResources(user, license, appInstance)
            onResult(Result.Success(anonymousData))
        } catch (e: HttpException) {
            // HTTP failures from any step are turned into a parsed error result.
            onResult(HttpErrorParser.parseHttpError(e))
        } catch (e: Exception) {
            // Any other failure, including from saving the token, is logged and reported with code
            // "-1".
            val exception = toConnectException(e, AuthResources::class)
            ConnectClient.logger.error("guardExceptions", "fatal exception executing '$operation'", exception)
            onResult(Result.Error("-1", detail = "fatal exception executing '$operation' $exception"))
        }
    }
}
