/*
 * Fetches the breached-domain list from HibpService; a NetworkConnectivityError yields null, while
 * any other exception still reaches the caller.
 */
package com.brarilia.passwordmanager.securityStatus.dataSource

import com.brarilia.passwordmanager.hibp.HibpService
import com.brarilia.passwordmanager.utils.error.NetworkConnectivityError
import app.breach.hibp.HibpBreach

class HibpBreachesDataSource {

    fun fetchHibpBreaches(): List<HibpBreach>? {
        return try {
            HibpService().getBreachedDomains()
        } catch (e: NetworkConnectivityError) {
            null
        }
    }
}
