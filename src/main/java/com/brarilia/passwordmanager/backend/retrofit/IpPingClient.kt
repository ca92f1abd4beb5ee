/*
 * Caches one IpPingService; unlike DashboardClient, it reads apiV2Url at the first getClient call,
 * and the cached client then keeps that URL.
 */
package com.brarilia.passwordmanager.backend.retrofit

import com.brarilia.common.backend.BackendEnvironment

class IpPingClient {
    companion object : AbstractRetrofitClient() {
        private var client: IpPingService? = null

        fun getClient(): IpPingService {
            if (client == null) {
                client = getRetrofitClient(BackendEnvironment.apiV2Url).create(IpPingService::class.java)
            }
            return client!!
        }
    }
}
