/*
 * Suspending ping of the v2 API that returns the raw JSON response.
 */
package com.brarilia.passwordmanager.backend.retrofit

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.GET

interface IpPingService {
    @GET("ping")
    suspend fun ping(): Response<JsonObject>
}
