package com.brarilia.connect

import api.model.AppInstanceDocument
import api.model.DocumentBuilders
import api.model.Result2
import retrofit2.HttpException

suspend inline fun ConnectClient.ping(onResult: (Result2<AppInstanceDocument?>) -> Unit) {
    val operation = "ping"

    try {
        // Called before deviceId is read in the query below.
        getMyDeviceId()

        // Every instance matching this app service and device is set active; instances without an
        // id are skipped.
        getAppInstances(
            "app.service" to appService,
            "device" to deviceId
        ).data.forEach { instance ->
            instance.id?.let {
                // Updates run one at a time, and a failure skips the rest and goes to the catch
                // clauses.
                updateAppInstance(
                    id = it,
                    document = DocumentBuilders.instance.buildAppInstanceDocument {
                        configureData {
                            applyAttributes {
                                state = State.ACTIVE.value
                            }
                        }
                    }
                )
            }
        }
    } catch (e: HttpException) {
        onResult(parseHttpError(e))
    } catch (e: Exception) {
        val failure = e.toConnectException<AppInstanceDocument>()
        logger.error("guardExceptions", message = "fatal exception executing '$operation'", cause = failure)
        onResult(
            Result2.Error(
                "-1",
                error = "fatal exception executing '$operation' $failure"
            )
        )
    }
}
