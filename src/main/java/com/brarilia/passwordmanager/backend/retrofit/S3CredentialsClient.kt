/*
 * Caches one IS3CredentialsService behind a synchronized factory, so every caller shares the same
 * Retrofit instance and OkHttp client.
 */
package com.brarilia.passwordmanager.backend.retrofit

object S3CredentialsClient : AbstractRetrofitClient() {

    private const val BASE_URL = "https://credentials.vault.example/production/"
    private var client: IS3CredentialsService? = null

    @Synchronized
    fun createClient(): IS3CredentialsService {
        if (client == null) {
            client = getRetrofitClient(BASE_URL).create(IS3CredentialsService::class.java)
        }

        return client!!
    }
}
