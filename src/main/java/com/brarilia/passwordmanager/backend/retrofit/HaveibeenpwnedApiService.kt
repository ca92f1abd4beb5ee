/*
 * Declares the pwned-passwords range lookup, which returns the raw response body for the given
 * hash segment.
 */
package com.brarilia.passwordmanager.backend.retrofit

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface HaveibeenpwnedApiService {
    @GET("range/{hash}")
    fun getPassByRange(@Path("hash") hash: String): Call<ResponseBody>
}
