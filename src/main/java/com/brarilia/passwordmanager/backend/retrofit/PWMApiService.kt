/*
 * Retrofit endpoints on the license server, created through HibpApiClient.createPWMClient. Methods
 * returning Call must be executed or enqueued by the caller, while suspend methods return a
 * Response directly from a coroutine. Each path carries its own version prefix under the base URL.
 */
package com.brarilia.passwordmanager.backend.retrofit

import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.backend.models.PMFetchUserDataPayload
import com.brarilia.passwordmanager.backend.models.PMMigrationStatusUpdatePayload
import com.brarilia.passwordmanager.backend.models.ResetAccountPayload
import com.brarilia.passwordmanager.backend.models.StorageUsagePayload
import com.brarilia.passwordmanager.backend.models.StorageUsageResponse
import com.brarilia.passwordmanager.backend.models.auth.TokenRefreshPayload
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT

interface PWMApiService {

    @POST("v5/reset")
    fun resetAccount(@Body resetAccountPayload: ResetAccountPayload): Call<ResponseBody?>?

    @POST("v2/sessions")
    fun fetchAuthToken(@Body refreshPayload: TokenRefreshPayload): Call<PMAuthResponse>?

    @POST("v4/users")
    suspend fun fetchUserDataSync(@Body userDataPayload: PMFetchUserDataPayload): Response<PMAuthResponse>

    /**
     * Same endpoint and body as fetchUserDataSync, but returned as a Call for code outside
     * coroutines.
     */
    @POST("v4/users")
    fun fetchUserData(@Body userDataPayload: PMFetchUserDataPayload): Call<PMAuthResponse>

    @POST("v4/storage_usage")
    fun fetchFreeSpace(@Body storageUsagePayload: StorageUsagePayload): Call<StorageUsageResponse>

    /**
     * Response<Unit> means only the status matters; any response body is discarded.
     */
    @PUT("v5/migration_status")
    suspend fun updateMigrationStatus(@Body payload: PMMigrationStatusUpdatePayload): Response<Unit>
}
