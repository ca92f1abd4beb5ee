/*
 * Logs in with a Facebook login token while holding the shared client mutex. If no license token
 * is stored yet, it first gets one by registering a user and device and then saves a permanent
 * token. That bearer token, the captcha fields and the OTP headers are then exchanged for a new
 * token pair. The response token is saved, the user and device ids are recorded on ConnectClient,
 * and the device's app instance is found or created. Success and failure both reach the caller
 * through onResult.
 */
package com.brarilia.connect

import api.model.AppInstanceDocument
import api.model.AuthResources
import api.model.AuthorizationGrant
import api.model.Result2 as Result
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

internal suspend fun ConnectClient.loginWithFacebookRequest(
    onResult: (Result<AuthResources>) -> Unit,
    captcha: String?,
    captchaID: String?,
    loginToken: String?,
    otpHeaders: Map<String, String>
) {
    // The whole flow runs under ConnectClient.mutex, so the token load, any first-time setup and
    // the saves never overlap other code that takes the same lock.
    ConnectClient.mutex.withLock {
        try {
            val licenseAccessToken = ConnectClient.tokenPersist.load().let { storedToken ->
                if (storedToken != null) {
                    "Bearer ${storedToken.accessToken}"
                } else {
                    // No stored token yet: register user and device with a client token,
                    // then exchange it for a permanent token and persist that one.
                    refreshLicense(
                        ConnectClient.basicToken,
                        AuthorizationGrant("client_credentials")
                    ).let { token ->
                        "Bearer ${token.accessToken}"
                    }.let {
                        createUser(it, ConnectClient.buildUserResource())
                        patchLicense(it, ConnectClient.buildDeviceResource(ConnectClient.hwId))
                        getPermanentToken(
                            it,
                            AuthorizationGrant("authorization_code", ConnectClient.clientId)
                        ).also { token ->
                            ConnectClient.tokenPersist.save(token)
                        }
                    }.let { token ->
                        "Bearer ${token.accessToken}"
                    }
                }
            }
            // The fb_auth grant returns two tokens: the first is saved over the license token, and
            // the second is passed into AuthResources.
            getPermanentTokenWithHeaders(
                licenseAccessToken,
                AuthorizationGrant(
                    grantType = "fb_auth",
                    captcha = captcha,
                    captchaID = captchaID,
                    token = loginToken
                ),
                otpHeaders
            ).let { (responseToken, trustedToken) ->
                ConnectClient.tokenPersist.save(responseToken)
                val user = getUser()
                val device = getDevice()
                // A missing id becomes an empty string, which is then used as the device filter in
                // the app-instance lookup below.
                ConnectClient.userId = user.data?.id.orEmpty()
                ConnectClient.deviceId = device.data?.id.orEmpty()
                AuthResources(
                    user,
                    device,
                    getAppInstances("app.service" to ConnectClient.appService, "device" to ConnectClient.deviceId).data.let { instances ->
                        when (instances.size) {
                            0 -> postDevice(ConnectClient.buildAppInstanceResource(user, device))
                            else -> {
                                AppInstanceDocument().also { it.data = instances.first() }
                            }
                        }
                    },
                    trustedToken
                )
            }.also {
                onResult(Result.Success(it))
            }
        } catch (ex: HttpException) {
            onResult(HttpErrorParser.parseHttpError(ex))
        } catch (ex: Exception) {
            // Any failure other than an HTTP error is logged and reported with the fixed code
            // "-1".
            val connectException = toConnectException(ex, AuthResources::class)
            ConnectClient.logger.error("guardExceptions", "fatal exception executing 'loginWithFacebook'", connectException)
            onResult(Result.Error("-1", detail = "fatal exception executing 'loginWithFacebook' $connectException"))
        }
    }
}
