/*
 * Stores, in app preferences, when each of four breach sources was last fetched, as one Long per
 * source, and wipes all four on logout. Each setter defaults to the current time in milliseconds
 * since the epoch, so calling it with no argument records a fetch that just finished. The matching
 * getter reads the same preference key back. Registering with EventBus in init makes every
 * instance receive LogoutEvent through onEvent, which zeroes each key via clearAll.
 */
package com.brarilia.passwordmanager.securityStatus.dataLayer

import app.logout.LogoutEvent
import com.brarilia.passwordmanager.PManagerApplication
import de.greenrobot.event.EventBus
import prefs.PrefsUtils

class BreachFetchTimestamps {
    private val app = PManagerApplication.instance

    /**
     * Needed for onEvent to be called: EventBus 2 delivers events to public methods named onEvent
     * on registered objects.
     */
    init {
        EventBus.getDefault().register(this)
    }

    val brariliaWebsiteBreachesFetchedAt: Long
        get() = PrefsUtils.getLong(
            app,
            "last_time_brarilia_website_breaches_were_fetched"
        )

    fun setBrariliaWebsiteBreachesFetchedAt(
        brariliaWebsiteBreachesFetchedAt: Long = System.currentTimeMillis()
    ) {
        PrefsUtils.putLong(
            app,
            "last_time_brarilia_website_breaches_were_fetched",
            brariliaWebsiteBreachesFetchedAt
        )
    }

    val hibpPasswordBreachesFetchedAt: Long
        get() = PrefsUtils.getLong(
            app,
            "last_time_hibp_password_breaches_were_fetched"
        )

    fun setHibpPasswordBreachesFetchedAt(
        hibpPasswordBreachesFetchedAt: Long = System.currentTimeMillis()
    ) {
        PrefsUtils.putLong(
            app,
            "last_time_hibp_password_breaches_were_fetched",
            hibpPasswordBreachesFetchedAt
        )
    }

    val hibpUsernameBreachesFetchedAt: Long
        get() = PrefsUtils.getLong(
            app,
            "last_time_hibp_username_breaches_were_fetched"
        )

    fun setHibpUsernameBreachesFetchedAt(
        hibpUsernameBreachesFetchedAt: Long = System.currentTimeMillis()
    ) {
        PrefsUtils.putLong(
            app,
            "last_time_hibp_username_breaches_were_fetched",
            hibpUsernameBreachesFetchedAt
        )
    }

    val hibpWebsiteBreachesFetchedAt: Long
        get() = PrefsUtils.getLong(
            app,
            "last_time_hibp_website_breaches_were_fetched"
        )

    fun setHibpWebsiteBreachesFetchedAt(
        hibpWebsiteBreachesFetchedAt: Long = System.currentTimeMillis()
    ) {
        PrefsUtils.putLong(
            app,
            "last_time_hibp_website_breaches_were_fetched",
            hibpWebsiteBreachesFetchedAt
        )
    }

    /**
     * Writes 0 rather than removing the keys, so afterwards each getter reads back 0.
     */
    fun clearAll() {
        setBrariliaWebsiteBreachesFetchedAt(0L)
        setHibpWebsiteBreachesFetchedAt(0L)
        setHibpPasswordBreachesFetchedAt(0L)
        setHibpUsernameBreachesFetchedAt(0L)
    }

    fun onEvent(event: LogoutEvent) {
        clearAll()
    }

    companion object
}
