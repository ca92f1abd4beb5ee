/*
 * Reports note create, edit and delete events to the shared AnalyticsTracker, attaching JSON
 * properties to edits and saves, and mirrors creates and edits to AarrrTracking. Saving picks the
 * created or edited event from isNewNote, so one call serves both paths. A JSONException while
 * building properties is swallowed, and the tracking calls after it in the same try block are then
 * skipped.
 */
package com.brarilia.passwordmanager.notes

import analytics.AnalyticsTracker
import analytics.EventData
import com.brarilia.passwordmanager.tracking.AarrrTracking
import org.json.JSONException
import org.json.JSONObject

object NoteAnalytics {
    val createdEvent = EventData("Note_created")
    val editedEvent = EventData("Note_edited")
    val deletedEvent = EventData("Note_deleted")

    fun trackNoteDeleted() {
        AnalyticsTracker.getInstance().track(deletedEvent)
    }

    fun trackNoteEdited(favoriteFlag: Boolean) {
        try {
            val properties = JSONObject().apply {
                put("FavoriteFlag", favoriteFlag)
            }

            AnalyticsTracker.getInstance().trackWithProperties(editedEvent, properties)

            AarrrTracking.trackNoteEdited()
        } catch (ignore: JSONException) {
        }
    }

    fun trackNoteSaved(noteLength: Int, colorChanged: Boolean, favoriteFlag: Boolean, isNewNote: Boolean) {
        val properties = JSONObject()

        try {
            properties.put("NoteLength", noteLength)
            properties.put("ColorChanged", colorChanged)
            properties.put("FavoriteFlag", favoriteFlag)
            // For example, isNewNote = true sends Note_created with NoteLength, ColorChanged and
            // FavoriteFlag, then counts a creation in AarrrTracking.
            AnalyticsTracker.getInstance().trackWithProperties(if (isNewNote) createdEvent else editedEvent, properties)

            if (isNewNote) {
                AarrrTracking.trackNoteCreated()
            } else {
                AarrrTracking.trackNoteEdited()
            }
        } catch (ignore: JSONException) {
        }
    }
}
