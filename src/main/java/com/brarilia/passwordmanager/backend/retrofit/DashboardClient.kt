/*
 * Lazily creates one DashboardService aimed at the backend's v2 API URL and then reuses it.
 */
package com.brarilia.passwordmanager.backend.retrofit

import com.brarilia.common.backend.BackendEnvironment

class DashboardClient {
    companion object : AbstractRetrofitClient() {
        private var client: DashboardService? = null
        /**
         * Read once, when the companion initializes; a later change to apiV2Url is not picked up.
         */
        private val BASE_URL = BackendEnvironment.apiV2Url

        fun getClient(): DashboardService {
            if (client == null) {
                client = getRetrofitClient(BASE_URL).create(DashboardService::class.java)
            }
            return client!!
        }
    }
}
