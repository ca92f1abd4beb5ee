/*
 * GET endpoint that trades an Authorization value, passed through unchanged, for
 * S3SessionCredentials; the JSON content-type header is sent even though the request has no body.
 */
package com.brarilia.passwordmanager.backend.retrofit

import com.brarilia.passwordmanager.backend.models.S3SessionCredentials
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers

interface IS3CredentialsService {

    @GET("credentials")
    @Headers("Content-Type: application/json")
    fun getS3Session(@Header("Authorization") authorization: String): Call<S3SessionCredentials>
}
