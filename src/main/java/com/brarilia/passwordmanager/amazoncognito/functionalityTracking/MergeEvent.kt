/*
 * Bundles merge-resolution entries with an auth token into one JSON payload. Entries are appended
 * through addEntry, and Gson serializes the whole object, token included.
 */
package com.brarilia.passwordmanager.amazoncognito.functionalityTracking

import com.brarilia.common.GSONModel
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import settings.SettingsStore

class MergeEvent(
    @SerializedName("auth_token") 
    private val authToken: String = SettingsStore.getAuthToken()
) : GSONModel {
    @SerializedName("logs")
    var logs: MutableList<MergeResolutionEntry> = mutableListOf()
    
    fun addEntry(entry: MergeResolutionEntry) {
        logs.add(entry)
    }

    fun toJson(): String {
        return Gson().toJson(this)
    }
}
