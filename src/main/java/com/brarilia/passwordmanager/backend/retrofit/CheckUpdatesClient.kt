/*
 * Builds the update-check service without caching, so each call creates a fresh Retrofit and
 * OkHttp client.
 */
package com.brarilia.passwordmanager.backend.retrofit

class CheckUpdatesClient {
    companion object : AbstractRetrofitClient() {
        private const val BASE_URL = "https://static.vault.example/"

        fun createCheckUpdatesClient(): CheckUpdatesApiService =
            getRetrofitClient(BASE_URL).create(CheckUpdatesApiService::class.java)
    }

}
