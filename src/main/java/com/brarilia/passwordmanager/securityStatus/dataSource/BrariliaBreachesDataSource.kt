/*
 * Fetches domain breaches from BreachRepository and turns a NetworkConnectivityError into a null
 * result, so callers can tell a lost connection from an empty list.
 */
package com.brarilia.passwordmanager.securityStatus.dataSource

import app.breach3.DomainBreaches
import app.breaches.BreachRepository
import com.brarilia.passwordmanager.utils.error.NetworkConnectivityError

class BrariliaBreachesDataSource {

    fun fetchBrariliaBreaches(): List<DomainBreaches>? {
        return try {
            BreachRepository().fetchBreaches()
        } catch (e: NetworkConnectivityError) {
            null
        }
    }
}
