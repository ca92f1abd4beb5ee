/*
 * Registers a user by email and hands the user, device and app instance resources back as the
 * result. Without a stored token, it first bootstraps one from a client-credentials license. It
 * then creates the user with the given details and saves a password-grant token in place of the
 * earlier one. Last, it reads the device and reuses or creates its app instance.
 */
package com.brarilia.connect

import api.model.AppInstanceDocument
import api.model.AuthResources
import api.model.AuthorizationGrant
import api.model.Result2
import kotlinx.coroutines.sync.withLock

/**
 * Holding mutex for the whole flow keeps concurrent calls from interleaving token loads and saves.
 */
internal suspend fun ConnectClient.registerWithEmailRequest(
    onResult: (Result2<AuthResources>) -> Unit,
    emailAddress: String,
    pwd: String,
    firstName: String,
    lastName: String,
    country: String
) = mutex.withLock {
    guardExceptions(AuthResources::class, op = "registerWithEmail", onResult = onResult) {
        // without a stored token, a temporary client token is used to set up user and device first
        val storedToken = tokenPersist.load()
        // Both branches yield a Bearer header string, which the user creation below uses.
        val accessToken: String = if (storedToken == null) {
            val newLicenseResponse =
                refreshLicense(basicToken, AuthorizationGrant("client_credentials"))
            val tempToken = "Bearer ${newLicenseResponse.accessToken}"
            val userCreated = createUser(tempToken, buildUserResource())
            val deviceCreated = patchLicense(tempToken, buildDeviceResource(hwId))

            val lastGrant =
                AuthorizationGrant("authorization_code", clientId = clientId)
            val res = getPermanentToken(tempToken, lastGrant)
            // Saved right away, so a later call finds a stored token and skips this bootstrap even
            // if a step below fails.
            tokenPersist.save(res)
            "Bearer ${res.accessToken}"
        } else {
            "Bearer ${storedToken.accessToken}"
        }
        val userUpdtdRes = createUser(
            accessToken, buildUserResource(
                emailAddress,
                pwd,
                firstName,
                lastName,
                country,
                true,
                true
            )
        )
        // save the permanent access token
        val permanentToken = getPermanentToken(
            accessToken,
            AuthorizationGrant(
                "password",
                userName = emailAddress,
                password = pwd
            )
        )
        // Overwrites any token saved earlier, including the bootstrap one from above.
        tokenPersist.save(permanentToken)
        val deviceRes = getDevice()
        // Falls back to an empty id when the device document has no data, and that id is then used
        // in the app instance query.
        deviceId = deviceRes.data?.id ?: ""

        val appInstanceResCollection =
            getAppInstances(
                "app.service" to appService,
                "device" to deviceId
            )
        // An existing app instance for this service and device is reused, and one is posted only
        // when none matches.
        val appInstanceRes = if (appInstanceResCollection.data.isEmpty()) {
            val postAppInstance = postDevice(
                buildAppInstanceResource(
                    userUpdtdRes,
                    deviceRes
                )
            )

            postAppInstance
        } else {
            val appInstanceDocument = AppInstanceDocument()
            // If several instances match, only the first one is kept.
            appInstanceDocument.data = appInstanceResCollection.data.first()
            appInstanceDocument
        }

        return@guardExceptions Result2.Success(
            AuthResources(
                userUpdtdRes,
                deviceRes,
                appInstanceRes
            )
        )
    }
}
