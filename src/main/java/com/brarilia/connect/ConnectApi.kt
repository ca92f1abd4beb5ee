/*
 * Declares the Connect HTTP endpoints as a Retrofit interface; Retrofit generates the
 * implementation, and each method only builds a Call that the caller must execute or enqueue.
 * Three methods post an AuthorizationGrant to the same v2/oauth path and differ only in headers.
 * Some methods take the Authorization value as an explicit parameter, while the rest declare no
 * Authorization header here. Bodies are mapped to the api.model types, except logout, sendAppEvent
 * and ping, which return the raw ResponseBody.
 */
package com.brarilia.connect

import api.model.AppEventDocument
import api.model.AppInstanceArrayDocument
import api.model.AppInstanceDocument
import api.model.AuthorizationGrant
import api.model.DeviceAttributesSerializer
import api.model.OAuthToken
import api.model.TransactionAttributesSerializer
import api.model.UserResourceDescriptor
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * @suppress
 *
 * Connect HTTP API.
 * This is intended for internal use only.
 */
internal interface ConnectApi {

    /**
     * Any entries in params are sent as extra request headers; the default empty map adds none.
     */
    @POST("v2/oauth")
    fun getPermanentToken(@Header("Authorization") authHeader: String,
                          @Body body: AuthorizationGrant,
                          @HeaderMap params: Map<String, String> = mapOf()): Call<OAuthToken>

    @POST("v2/oauth")
    fun requestAccessToken(@Header("Authorization") authHeader: String,
                           @Body body: AuthorizationGrant): Call<OAuthToken>

    /**
     * The fixed OAuthRefresh header is all that separates this request from requestAccessToken,
     * which uses the same path and body type; without it the two requests would be identical.
     */
    @Headers("OAuthRefresh: true")
    @POST("v2/oauth")
    fun refreshAccessToken(@Header("Authorization") authHeader: String,
                           @Body body: AuthorizationGrant): Call<OAuthToken>

    /**
     * With encoded = true Retrofit inserts both tokens without URL-encoding them, so callers must
     * pass values that are already URL-safe.
     */
    @GET("v2/logout")
    fun logout(@Query("access_token", encoded = true) accessToken: String,
               @Query("refresh_token", encoded = true) refreshToken: String): Call<ResponseBody>

    @POST("v2/devices")
    fun registerDevice(@Header("Authorization") authHeader: String,
                       @Body body: DeviceAttributesSerializer): Call<DeviceAttributesSerializer>

    @GET("v2/my-device")
    fun getMyDevice(): Call<DeviceAttributesSerializer>

    /**
     * Because the map is marked encoded, its keys and values go into the query string unchanged
     * and must already be percent-encoded.
     */
    @GET("v2/app-instances")
    fun getAppInstances(@QueryMap(encoded = true) params: Map<String, String>): Call<AppInstanceArrayDocument>

    @POST("v2/app-instances")
    fun createAppInstance(@Body appInstance: AppInstanceDocument): Call<AppInstanceDocument>

    /**
     * The id is substituted into the path and URL-encoded by Retrofit, since this Path is not
     * marked encoded.
     */
    @PUT("v2/app-instances/{id}")
    fun updateAppInstance(@Path("id") id: String, @Body appInstance: AppInstanceDocument): Call<AppInstanceDocument>

    /**
     * The ResponseBody is returned unconverted, so success is judged from the HTTP status alone.
     */
    @POST("v2/app-events")
    fun sendAppEvent(@Body event: AppEventDocument): Call<ResponseBody>

    @GET("v2/me")
    fun getMe(): Call<UserResourceDescriptor>

    @POST("v2/users")
    fun createUser(@Header("Authorization") authHeader: String,
                   @Body user: UserResourceDescriptor): Call<UserResourceDescriptor>

    @PUT("v2/me")
    fun updateMe(@Body user: UserResourceDescriptor): Call<UserResourceDescriptor>

    @GET("v2/ping")
    fun ping(@Header("Authorization") authHeader: String): Call<ResponseBody>

    @POST("v2/transactions")
    fun createTransaction(@Body body: TransactionAttributesSerializer): Call<TransactionAttributesSerializer>

}
