/*
 * Breach endpoints shared by both HibpApiClient services.
 */
package com.brarilia.passwordmanager.backend.retrofit

import app.breach.hibp.HibpBreach
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface IHibpApiService {

    @GET("breaches")
    fun getBreachedDomain(): Call<List<HibpBreach>>

    /**
     * Retrofit rejects a null hash with IllegalArgumentException before any request is sent.
     */
    @GET("range/{hash}")
    fun getPassByRange(@Path("hash") hash: String?): Call<ResponseBody>

}
