/*
 * Lazily builds and caches three services: two IHibpApiService instances pointed at different
 * breach hosts, and one PWMApiService for the license server. Each factory is synchronized on this
 * object, so the three share one lock, and only the first call to each factory builds its client.
 */
package com.brarilia.passwordmanager.backend.retrofit

object HibpApiClient : AbstractRetrofitClient() {
    private const val haveibeenpwnedDomainBaseUrl = "https://haveibeenpwned.com/api/v2/"
    private const val haveibeenpwnedPassBaseUrl = "https://api.pwnedpasswords.com/"
    private const val pwmServerApi = "https://license.vault.example/api/"

    /**
     * Both breach clients use the same interface, so a method resolves against the base URL of
     * whichever client it is called on; for example, getPassByRange on the domain client targets
     * the domain host.
     */
    private var hibpDomainClient: IHibpApiService? = null
    private var hibpPassClient: IHibpApiService? = null
    private var pwmClient: PWMApiService? = null

    @Synchronized
    fun createHibpDomainClient(): IHibpApiService {
        if (hibpDomainClient == null) {
            hibpDomainClient =
                getRetrofitClient(haveibeenpwnedDomainBaseUrl).create(IHibpApiService::class.java)
        }
        return hibpDomainClient!!
    }

    @Synchronized
    fun createHibpPassClient(): IHibpApiService {
        if (hibpPassClient == null) {
            hibpPassClient =
                getRetrofitClient(haveibeenpwnedPassBaseUrl).create(IHibpApiService::class.java)
        }
        return hibpPassClient!!
    }

    @Synchronized
    fun createPWMClient(): PWMApiService {
        if (pwmClient == null) {
            pwmClient = getRetrofitClient(pwmServerApi).create(PWMApiService::class.java)
        }
        return pwmClient!!
    }
}
