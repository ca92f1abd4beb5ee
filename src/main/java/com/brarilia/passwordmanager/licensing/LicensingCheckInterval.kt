/*
 * Holds the fixed interval between licensing checks: 8 hours, or 28,800,000 milliseconds.
 */
package com.brarilia.passwordmanager.licensing

import java.util.concurrent.TimeUnit

internal object LicensingCheckInterval {
    private val checkIntervalMillis = TimeUnit.HOURS.toMillis(8)

    internal fun getCheckIntervalMillis() = checkIntervalMillis
}
