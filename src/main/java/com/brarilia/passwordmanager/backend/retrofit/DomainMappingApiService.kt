package com.brarilia.passwordmanager.backend.retrofit

import com.brarilia.passwordmanager.backend.models.DomainMappingPayload
import com.brarilia.passwordmanager.backend.models.DomainMappingResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The domain-mapping service. Relative paths, resolved against the base URL set in
 * DomainMappingClient.
 */
interface DomainMappingApiService {

    @POST("mappings/search")
    fun getMapping(@Body payload: DomainMappingPayload): Call<List<DomainMappingResponse>>

    @GET("mappings")
    fun getAllDomainMappings(): Call<List<DomainMappingResponse>>
}
