/*
 * Sends merge logs to the backend off the calling thread and keeps unsent entries in private
 * shared preferences. track runs on a single-thread executor, so calls run one at a time in order.
 * Each call puts the stored entries ahead of the event's own, then sends. On success the stored
 * entries are cleared. On failure they are replaced by the combined list, so the next call resends
 * them.
 */
package com.brarilia.passwordmanager.amazoncognito.functionalityTracking

import android.content.Context
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import java.util.concurrent.Executors

object MergeTracker {
    val TAG = MergeTracker::class.java.simpleName
    private val PREFS_NAME = "com.brarilia.passwordmanager.MergeTrackerPrefs"
    private val MERGE_LOGS_KEY = "mergeLogs"
    private val prefs = PManagerApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * One thread runs load, send and save in sequence, so two track calls never read the same
     * stored list at once.
     */
    private val executorService = Executors.newSingleThreadExecutor()

    private fun clearEntries() {
        prefs.edit().remove(MERGE_LOGS_KEY).apply()
    }

    fun loadEntries(): List<MergeResolutionEntry>? {
        val json = prefs.getString(MERGE_LOGS_KEY, null)
        return json?.let { gson.fromJson(it, List::class.java) as MutableList<MergeResolutionEntry> }
    }

    /**
     * Stored entries come first. A null stored list yields a copy of current.
     */
    private fun combineEntries(stored: List<MergeResolutionEntry>?, current: List<MergeResolutionEntry>): MutableList<MergeResolutionEntry> {
        val combined = mutableListOf<MergeResolutionEntry>()
        if (stored != null) {
            combined.addAll(stored)
        }
        combined.addAll(current)
        return combined
    }

    /**
     * Stores the event's entries so they are sent along with the next tracked event.
     */
    private fun saveEvent(event: MergeEvent) {
        val newLogs = gson.toJson(event.logs)
        prefs.edit().putString(MERGE_LOGS_KEY, newLogs).apply()
    }

    private fun sendEvent(event: MergeEvent) {
        val requestSuccessful = PMRequestHandler.sendDataMergeLogs(PManagerApplication.instance,
                event)
        if (requestSuccessful) {
            clearEntries()
        } else {
            saveEvent(event)
        }
    }

    fun track(mergeEvent: MergeEvent) {
        doAsync(executorService = executorService) {
            mergeEvent.logs = combineEntries(loadEntries(), mergeEvent.logs)
            sendEvent(mergeEvent)
        }
    }
}
