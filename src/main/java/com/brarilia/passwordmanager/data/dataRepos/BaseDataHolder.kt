/*
 * Base for holders that drop their data on logout: construction registers an EventBus subscriber,
 * which calls clearData when a LogoutCompletedEvent arrives.
 */
package com.brarilia.passwordmanager.data.dataRepos

import de.greenrobot.event.EventBus
import app.logout.ClearDataEvent
import events.LogoutCompletedEvent

abstract class BaseDataHolder<T> {
    open val tag = BaseDataHolder::class.java.simpleName

    private val listener = Subscriber(this)

    init {
        EventBus.getDefault().register(listener)
    }

    abstract fun clearData()

    class Subscriber<T>(private val repository: BaseDataHolder<T>) {
        fun onEvent(event: ClearDataEvent) {
            // After a ClearDataEvent this subscriber stops receiving events, including any later
            // LogoutCompletedEvent.
            EventBus.getDefault().unregister(this)
        }

        fun onEventMainThread(event: LogoutCompletedEvent) {
            repository.tag
            repository.clearData()
        }
    }
}
