/*
 * Retrofit endpoint that fetches a JSON file relative to the base URL and decodes it as
 * CheckUpdatesResponse.
 */
package com.brarilia.passwordmanager.backend.retrofit

import com.brarilia.passwordmanager.backend.models.CheckUpdatesResponse
import retrofit2.Call
import retrofit2.http.GET

interface CheckUpdatesApiService {

    @GET("platform_versions_prod.json")
    fun getUpdates(): Call<CheckUpdatesResponse>

}
