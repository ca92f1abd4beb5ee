/*
 * Broadcasts vault sync status events to registered listeners. Registration and removal lock the
 * shared list, and each event is dispatched to the main thread.
 */
package com.lanretro.vault

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object VaultSyncWatcher {
    val listeners: ArrayList<Listener> = arrayListOf()
    interface Listener {
        fun onSyncEvent(event: VaultStatusEnum, error: VaultSyncError?)
    }

    fun addSyncListener(listener: Listener){
        synchronized(listeners) { listeners.add(listener) }
    }
    fun removeSyncListener(listener: Listener) {
        synchronized(listeners) { listeners.remove(listener) }
    }
    fun sendEvent(event: VaultStatusEnum, e: VaultSyncError?) {
        // Iterates a copy taken under the lock, so listeners may register or unregister during
        // dispatch.
        for (listener in synchronized(listeners) { listeners.toList() }) {
            // Each listener runs in its own coroutine, so sendEvent returns before any callback
            // runs.
            GlobalScope.launch(Dispatchers.Main) {
                listener.onSyncEvent(event, e)
            }
        }
    }

    enum class VaultStatusEnum {
        STARTED_ONLINE_SYNC,
        STARTED_DOWN_SYNC,
        COMPLETED_DOWN_SYNC,
        STARTED_UP_SYNC,
        COMPLETED_UP_SYNC,
        FAILED_UP_SYNC,
        WAITING_FOR_RETRY_UP_SYNC
    }
}
