/*
 * Marks this device's app instances as active by resolving the device id, listing instances
 * filtered by app service and device, and patching each one that has an id to the ACTIVE state.
 * The callback then gets the last patched document or an error.
 */
package com.brarilia.connect

import api.model.AppInstanceDocument
import api.model.DocumentBuilders
import api.model.Result2
import retrofit2.HttpException

internal suspend fun ConnectClient.pingRequest(onResult: (Result2<AppInstanceDocument>) -> Unit) {
    val operation = "ping"

    try {
        // Called before the query below reads deviceId; its return value is not used.
        getMyDeviceId()
        // If no listed instance has an id, the callback receives this empty document; with
        // several, only the last update is kept.
        var updated = AppInstanceDocument()

        getAppInstances(
            "app.service" to appService,
            "device" to deviceId
        ).data.forEach { instance ->
            instance.id?.let {
                updated = updateAppInstance(
                    id = it,
                    patch = DocumentBuilders.buildAppInstanceDocument {
                        configureData {
                            applyAttributes {
                                state = State.ACTIVE.value
                            }
                        }
                    }
                )
            }
        }
        onResult(Result2.Success(updated))
    } catch (e: HttpException) {
        onResult(HttpErrorParser.parseHttpError(e))
    } catch (e: Exception) {
        val failure = toConnectException(e, AppInstanceDocument::class)
        logger.error("guardExceptions", "fatal exception executing '$operation'", failure)
        onResult(
            Result2.Error(
                "-1",
                detail = "fatal exception executing '$operation' $failure"
            )
        )
    }
}
