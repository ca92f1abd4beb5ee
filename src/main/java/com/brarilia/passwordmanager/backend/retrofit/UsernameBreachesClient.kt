/*
 * Caches one IUsernameBreachesService behind a synchronized factory; its path-relative username
 * endpoint resolves against this base URL.
 */
package com.brarilia.passwordmanager.backend.retrofit

object UsernameBreachesClient : AbstractRetrofitClient() {

    private const val BASE_URL = "https://breaches.vault.example/"
    private var client: IUsernameBreachesService? = null

    @Synchronized
    fun createUsernameBreachesClient(): IUsernameBreachesService {
        if (client == null) {
            client = getRetrofitClient(BASE_URL).create(IUsernameBreachesService::class.java)
        }

        return client!!
    }
}
