/*
 * Logs a user in with email and password on a ConnectClient and reports the resulting user,
 * device, app instance and trusted token. When no token is stored yet, it first bootstraps with a
 * client-credentials token: it creates the user, patches the license with a device resource,
 * obtains a permanent token and persists it. It then exchanges the password grant, with optional
 * captcha and OTP headers, for a new token that is also persisted. Finally it records the user and
 * device ids and finds or creates the app instance for this device.
 */
package com.brarilia.connect

import api.model.AppInstanceDocument
import api.model.AuthResources
import api.model.AuthorizationGrant
import api.model.Result2 as Result
import kotlinx.coroutines.sync.withLock

internal suspend fun ConnectClient.loginWithEmailRequest(
    onResult: (Result<AuthResources>) -> Unit,
    email: String,
    pwd: String,
    captcha: String?,
    captchaID: String?,
    otpHeaders: Map<String, String>
) {
    // The whole sequence, including every token load and save, runs under the client's mutex, so
    // two logins on the same client cannot interleave their token reads and writes.
    mutex.withLock {
        guardExceptions(AuthResources::class, "loginWithEmail", onResult) {
            var token = tokenPersist.load()

            val accessBearer: String
            if (token != null) {
                accessBearer = "Bearer ${token.accessToken}"
            } else {
                // No stored token yet: register user and device with a client token first
                token = refreshLicense(basicToken, AuthorizationGrant(grantType = "client_credentials"))
                val clientBearer = "Bearer ${token.accessToken}"

                createUser(clientBearer, buildUserResource())
                patchLicense(clientBearer, buildDeviceResource(hwId))

                val grant = AuthorizationGrant(grantType = "authorization_code", clientId = clientId)
                // Saving this token means a later call finds it and skips the bootstrap branch.
                token = getPermanentToken(clientBearer, grant)

                tokenPersist.save(token)
                accessBearer = "Bearer ${token.accessToken}"
            }

            var grant = AuthorizationGrant(
                grantType = "password",
                userName = email,
                password = pwd,
                captcha = captcha,
                captchaID = captchaID
            )

            val tokenAndHeaders = getPermanentTokenWithHeaders(accessBearer, grant, otpHeaders)
            // Only the first element is persisted; the second is the trusted token returned in
            // AuthResources.
            tokenPersist.save(tokenAndHeaders.first)
            var trustedToken = tokenAndHeaders.second

            val user = getUser()
            val device = getDevice()

            // A missing id becomes an empty string, and that value is then used as the device
            // filter below.
            userId = user.data?.id ?: ""
            deviceId = device.data?.id ?: ""

            val app =
                getAppInstances(
                    Pair("app.service", appService),
                    Pair("device", deviceId)
                )
            val appInstance: AppInstanceDocument
            // If there are no matches, a new instance is posted; otherwise only the first match is
            // reused.
            if (app.data.isEmpty()) {
                appInstance =
                    postDevice(buildAppInstanceResource(user, device))
            } else {
                appInstance = AppInstanceDocument()
                appInstance.data = app.data.first()
            }

            val result =
                Result.Success(
                    AuthResources(
                        user,
                        device,
                        appInstance,
                        trustedToken
                    )
                )


            // Handed to onResult while the mutex is still held.
            result
        }
    }
}
