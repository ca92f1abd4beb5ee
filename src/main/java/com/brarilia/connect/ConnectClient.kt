package com.brarilia.connect

import api.model.AppInstanceArrayDocument
import api.model.DocumentBuilders
import api.model.Result
import api.model.TransactionAttributesSerializer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import retrofit2.HttpException
import java.util.Date

/**
 * Singleton entry point. Every call turns failures into a Result: createAppEvent hands it to
 * onResult, and the Sync functions return it.
 */
object ConnectClient {
    suspend fun createAppEvent(
        appInstanceId: String,
        type: String,
        eventName: String,
        params: JsonObject,
        exp: JsonArray,
        onResult: (Result<*>) -> Unit
    ) {
        val label = ::createAppEvent.name
        try {
            val userId = getMyUserId()
            val deviceId = getMyDeviceId()
            // Computed once so the attributes timestamp and the meta timestamp are always
            // identical.
            val timestamp = formatUtcTimestamp(Date().time)
            val event = DocumentBuilders.instance.buildAppEventDocument {
                configureData {
                    configureRelationships {
                        fillRelationships(appInstanceId, userId, deviceId)
                    }
                    applyAttributes {
                        setEventType(type)
                        setService(appService)
                        setName(eventName)
                        setParameters(params)
                        setExperiments(exp)
                        setTimestamp(timestamp)
                    }
                }
                configureMeta {
                    setTimestamp(timestamp)
                }
            }.also {
                // The document is sent here; if this throws, onResult gets only the error result,
                // never Success.
                connectAppEvent(it)
            }
            // The event call has no payload, so a placeholder object marks success.
            onResult(Result.Success(Any()))
        } catch (http: HttpException) {
            // HttpException must be caught before Exception; otherwise the more general handler
            // would swallow it and HTTP errors would lose their parsed details.
            onResult(
                HttpErrorParser.parseHttpError(http)
            )
        } catch (ex: Exception) {
            // Any non-HTTP failure is logged and reported with code "-1".
            val error = toConnectException(ex, Any::class)
            logger.error("guardExceptions", "fatal exception executing '$label'", error)
            // the message goes into the fourth slot of the error result here
            onResult(
                Result.Error("-1", null, null, "fatal exception executing '$label' $error")
            )
        }
    }

    suspend fun createTransactionSync(
        email: String,
        sku: String,
        token: String,
        appId: String,
        orderId: String,
        price: String,
        currency: String,
        runtime: Int,
        subscriptionType: String,
        subscription: Int,
        purchaseType: String
    ): Result<TransactionAttributesSerializer> {
        // Fixed text, so renaming this function does not change its log and error messages.
        val label = "createTransaction"
        try {
            val timestamp = dateFormat.format(Date())
            val transaction = buildTransactionResource(
                email,
                sku,
                token,
                appId,
                orderId,
                price,
                currency,
                runtime,
                subscriptionType,
                subscription,
                purchaseType,
                timestamp
            )
            val data = createTransaction(transaction)
            return Result.Success(data)
        } catch (http: HttpException) {
            return HttpErrorParser.parseHttpError(http)
        } catch (ex: Exception) {
            val error = toConnectException(ex, TransactionAttributesSerializer::class)
            logger.error("guardExceptionsSync", "fatal exception executing '$label'", error)
            return Result.Error("-1", "fatal exception executing '$label' $error")
        }
    }

    suspend fun getAppInstancesSync(filters: List<Pair<String, String>>): Result<AppInstanceArrayDocument> {
        val label = ::getAppInstancesSync.name
        try {
            // The pairs are spread as varargs; an empty list calls getAppInstances with no
            // filters.
            val data = getAppInstances(* filters.toTypedArray())
            return Result.Success(data)
        } catch (http: HttpException) {
            return HttpErrorParser.parseHttpError(http)
        } catch (ex: Exception) {
            val error = toConnectException(ex, AppInstanceArrayDocument::class)
            logger.error("guardExceptionsSync", "fatal exception executing '$label'", error)
            return Result.Error("-1", "fatal exception executing '$label' $error")
        }
    }
}
