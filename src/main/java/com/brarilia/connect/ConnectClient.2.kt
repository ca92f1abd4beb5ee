package com.brarilia.connect

import api.model.AuthResources
import api.model.AuthorizationGrant
import api.model.OAuthToken
import model.Result
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

object ConnectClient {

    suspend fun loginWithApple(
        captcha: String?,
        captchaID: String?,
        loginToken: String?,
        redirectUri: String?,
        otpHeaders: Map<String, String>,
        onResult: (Result<AuthResources>) -> Unit
    ) {
        // The mutex serializes logins so that two concurrent calls cannot both register the device
        // or overwrite each other's saved tokens.
        mutex.withLock {
            try {
                // A stored token is used as is; otherwise the device is registered first to obtain one.
                val token: String = tokenPersist.load<OAuthToken>()?.accessToken?.let { "Bearer $it" } ?: run {
                    val basicToken = getBasicToken()
                    val grant = AuthorizationGrant("client_credentials")

                    // The client-credentials token is only used for the user update, the license
                    // patch and the permanent-token request below, and is never persisted.
                    val bearerToken = refreshLicense(basicToken, grant).accessToken.let { "Bearer $it" }
                    updateUser(bearerToken, buildUserResource())
                    patchLicense(bearerToken, buildDeviceResource(hwId))

                    // The permanent token is saved, so later logins skip the registration branch.
                    getPermanentToken(
                        bearerToken,
                        AuthorizationGrant(
                            "authorization_code",
                            clientId = clientId
                        ))
                        .also { tokenPersist.save(it) }
                        .accessToken
                        .let { "Bearer $it" }
                }

                val (licenseToken, otpToken) = getPermanentTokenWithHeaders(
                    token,
                    AuthorizationGrant(
                        "apl_auth",
                        captcha = captcha,
                        partner = captchaID,
                        token = loginToken,
                        redirectUri = redirectUri
                    ),
                    otpHeaders)

                // This replaces the stored token before the user and device lookups.
                tokenPersist.save(licenseToken)

                val user  = getUser()
                val device = getDevice()

                // Missing ids become empty strings, never null.
                userId = user.attributes?.id.orEmpty()

                deviceId = device.attributes?.id.orEmpty()
                // An existing app instance for this service and device is reused; one is created
                // only when none is found.
                val appInstance = with (getAppInstances("app.service" to appService, "device" to deviceId)) {
                    if (data.size != 0) data.first() else createAppInstance(buildAppInstanceResource(user, device))
                }
                onResult.invoke(Result.Success(AuthResources(user, device, appInstance, otpToken)))
            } catch (e: HttpException) {
                // HTTP failures are mapped by parseHttpError; any other exception yields an error
                // with code "-1".
                onResult.invoke(e.parseHttpError())
            } catch (e: Exception) {
                val exception = e.toConnectException(AuthResources::class)
                logger.error(
                    ::guardExceptions.name,
                    "fatal exception executing '${::loginWithApple.name}'",
                    exception
                )
                onResult.invoke(
                    Result.Error(
                        "-1",
                        detail = "fatal exception executing '${::loginWithApple.name}' $exception"
                    )
                )
            }
        }
    }
}
