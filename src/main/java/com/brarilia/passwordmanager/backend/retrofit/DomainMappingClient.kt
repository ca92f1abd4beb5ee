/*
 * Holds one lazily built DomainMappingApiService; the synchronized factory makes concurrent first
 * calls share a single instance rather than each building one.
 */
package com.brarilia.passwordmanager.backend.retrofit

object DomainMappingClient : AbstractRetrofitClient() {
    private const val BASE_URL = "https://domains.vault.example/prod/"

    private var client: DomainMappingApiService? = null

    @Synchronized
    fun createDomainMappingClient(): DomainMappingApiService {
        if (client == null) {
            client = getRetrofitClient(BASE_URL).create(DomainMappingApiService::class.java)
        }
        return client!!
    }
}
