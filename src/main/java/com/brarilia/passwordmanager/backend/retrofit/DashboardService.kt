/*
 * Suspending call for a dashboard link filtered by section and language; the raw JSON object comes
 * back inside a Response.
 */
package com.brarilia.passwordmanager.backend.retrofit

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface DashboardService {
    @GET("dashboard-urls")
    suspend fun getDashboardLink(
        @Header("Authorization") bearerToken: String,
        @Query("filter[section]") screen: String,
        @Query("filter[language]") language: String
    ): Response<JsonObject>
}
