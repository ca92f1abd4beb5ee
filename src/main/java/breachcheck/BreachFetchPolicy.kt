package breachcheck

import com.brarilia.passwordmanager.securityStatus.dataLayer.BreachFetchTimestamps

/** A breach source is fetched again once its last fetch is older than this. */
private const val BREACH_REFETCH_INTERVAL_MS = 24 * 60 * 60 * 1000L

private fun isStale(fetchedAt: Long) = System.currentTimeMillis() - fetchedAt > BREACH_REFETCH_INTERVAL_MS

fun BreachFetchTimestamps.shouldFetchPasswordBreaches() = isStale(hibpPasswordBreachesFetchedAt)

fun BreachFetchTimestamps.shouldFetchUsernameBreaches() = isStale(hibpUsernameBreachesFetchedAt)

fun BreachFetchTimestamps.shouldFetchHibpWebsiteBreaches() = isStale(hibpWebsiteBreachesFetchedAt)

fun BreachFetchTimestamps.shouldFetchBrariliaWebsiteBreaches() = isStale(brariliaWebsiteBreachesFetchedAt)
