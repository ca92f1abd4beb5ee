/*
 * Logs a user in with a Google login token under a shared mutex and reports the outcome only
 * through the callback. If no token is stored, it first takes a client-credentials token, creates
 * the user, patches the device license and exchanges that token for a permanent one. It then
 * trades the login token, captcha and OTP headers for a new permanent token and a trusted-device
 * token, saves the permanent token, loads user and device, and reuses or creates the app instance.
 * HTTP and other exceptions become error results instead of being thrown.
 */
package com.brarilia.connect

import api.model.AppInstanceDocument
import api.model.AuthResources
import api.model.AuthorizationGrant
import api.model.OAuthToken
import api.model.Result2 as Result
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

@Suppress("MagicNumber", "UnusedPrivateProperty")
internal suspend fun ConnectClient.loginWithGoogleRequest(
    onResult: (Result<AuthResources>) -> Unit,
    captcha: String?,
    captchaId: String?,
    loginToken: String,
    otpHeaders: Map<String, String>
) {
    // Declared without values and assigned once, from the same pair, inside the try.
    val permanentToken: OAuthToken
    val trustedDeviceToken: String?
    val methodName = "loginWithGoogle"

    // The lock spans every step, so this flow's token loads and saves cannot interleave with other
    // code holding ConnectClient.mutex.
    ConnectClient.mutex.withLock {
        try {
            val bearerToken =
                ConnectClient.tokenPersist.load()?.let { "Bearer ${it.accessToken}" }
                    ?: run {
                        // No stored token: register user and device with a client token first
                        val newToken = refreshLicense(
                            ConnectClient.basicToken,
                            AuthorizationGrant(grantType = "client_credentials")
                        )
                        val bToken = "Bearer ${newToken.accessToken}"
                        val userResource = ConnectClient.buildUserResource()
                        createUser(
                            bToken,
                            userResource
                        )
                        val deviceResource = ConnectClient.buildDeviceResource(ConnectClient.hwId)
                        patchLicense(
                            bToken,
                            deviceResource
                        )

                        // Saving this token means later logins read it from tokenPersist and skip
                        // this branch.
                        val token = getPermanentToken(
                            "Bearer ${newToken.accessToken}",
                            AuthorizationGrant(
                                grantType = "authorization_code",
                                clientId = ConnectClient.clientId
                            )
                        )
                        ConnectClient.tokenPersist.save(token)
                        return@run "Bearer ${token.accessToken}"
                    }

            val authorizationGrant = AuthorizationGrant(
                grantType = "gg_auth",
                captcha = captcha,
                captchaID = captchaId,
                token = loginToken
            )

            // The pair's first item is the permanent token; the second is the trusted-device
            // token, which may be null.
            val pair = getPermanentTokenWithHeaders(
                bearerToken,
                authorizationGrant,
                otpHeaders
            )

            permanentToken = pair.first
            trustedDeviceToken = pair.second
            // Overwrites any token stored earlier, including one saved in the branch above.
            ConnectClient.tokenPersist.save(permanentToken)

            val user = getUser()
            val device = getDevice()

            // Missing ids become empty strings rather than null; the device id then filters the
            // app-instance lookup.
            ConnectClient.userId = user.data?.id.orEmpty()
            ConnectClient.deviceId = device.data?.id.orEmpty()

            val rs = getAppInstances(
                "app.service" to ConnectClient.appService,
                "device" to ConnectClient.deviceId
            )

            // With several matches only the first is kept; with none, a resource built from user
            // and device is posted.
            val appInstance = if (rs.data.isNotEmpty()) {
                AppInstanceDocument().also { it.data = rs.data.first() }
            } else {
                val appInstance = ConnectClient.buildAppInstanceResource(user, device)
                postDevice(appInstance)
            }

            val result = Result.Success(
                AuthResources(
                    user = user,
                    device = device,
                    appInstance = appInstance,
                    trustedToken = trustedDeviceToken
                )
            )

            onResult(result)
        } catch (e: HttpException) {
            onResult(HttpErrorParser.parseHttpError(e))
        } catch (e: Exception) {
            // The exception is wrapped, logged with the method name, then folded into the message
            // below.
            val guardException = toConnectException(e, AuthResources::class)
            ConnectClient.logger.error(
                "guardExceptions",
                "fatal exception executing '$methodName'",
                guardException
            )

            val errorMessage =
                "fatal exception executing '$methodName' $guardException"
            // The code "-1" marks failures that did not come from an HTTP response.
            onResult(Result.Error("-1", detail = errorMessage))
        }
    }
}
