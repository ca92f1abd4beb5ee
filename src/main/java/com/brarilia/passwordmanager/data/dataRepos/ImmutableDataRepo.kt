/*
 * Base for repositories that must drop their data on logout or token expiry. Construction
 * registers an EventSubscriber on the default EventBus, which calls clear on these events.
 * exceptionHandler routes background errors to Crashlytics.
 */
package com.brarilia.passwordmanager.data.dataRepos

import app.logout.ClearDataEvent
import app.oauth.RefreshTokenExpiredEvent
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.greenrobot.event.EventBus

abstract class ImmutableDataRepo<C, P> {
    open val tag: String = ImmutableDataRepo::class.java.simpleName
    val eventSubscriber = EventSubscriber(this)
    abstract fun clear()
    /**
     * A "Key not available" error, matched case-insensitively, is reported only once setup is
     * complete. Every other error is always reported.
     */
    val exceptionHandler: (Throwable) -> Unit = {
        if (it.message.equals("Key not available", ignoreCase = true)) {
            if (AppPreferences.isSetupComplete(PManagerApplication.instance)) {
                FirebaseCrashlytics.getInstance().recordException(it)
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(it)
        }
    }

    init {
        EventBus.getDefault().register(eventSubscriber)
    }

    class EventSubscriber<C, P>(dataRepository: ImmutableDataRepo<in C, out P>) {
        private val dataRepository = dataRepository as ImmutableDataRepo<C, P>

        fun onEvent(event: ClearDataEvent) {
            dataRepository.clear()
            // After a ClearDataEvent the repository stops receiving both events, including token
            // expiry.
            EventBus.getDefault().unregister(this)
        }

        fun onEventMainThread(refreshTokenExpiredEvent: RefreshTokenExpiredEvent) {
            // The subscriber stays registered, so each token expiry clears the repository again.
            dataRepository.clear()
        }
    }
}
