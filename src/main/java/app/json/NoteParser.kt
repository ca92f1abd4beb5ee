/*
 * Builds a Note2 from stored JSON in two layers. parseNote sets the version and metadata itself
 * and hands the nested "data" object to parseNoteFields. parseNoteFields parses each note field
 * with the same key and second argument.
 */
package app.json

import app.storage.model.StringItem
import app.storage.model.StringSetItem
import app.storage.model.TimestampedFlag
import note.Note2
import note.NoteContent
import org.json.JSONObject

object NoteParser {

    fun parseNote(key: String, id: String, json: JSONObject?): Note2 {
        val result = Note2(id = id)
        // A null object yields a note with only its id set; every other property keeps the default
        // from Note2.
        if (json == null) return result

        // The note id goes in as the second argument, which parseNoteFields receives as authToken.
        result.data = parseNoteFields(
            key,
            id,
            json.optJSONObject("data")
        )
        result.metadata = MetadataJson.parseMetadata(
            json.optJSONObject("metadata")
        )
        // A missing "version" keeps the default already on the note.
        result.version = json.optString("version", result.version)

        return result
    }

    fun parseNoteFields(
        encryptionKey: String,
        authToken: String,
        json: JSONObject?
    ): NoteContent {
        val result = NoteContent()
        // A null "data" object gives an empty NoteContent with default fields.
        if (json == null) return result

        result.title = StringItem.parse(
            encryptionKey,
            authToken,
            json.optJSONObject("title")
        )
        result.notes = StringItem.parse(
            encryptionKey,
            authToken,
            json.optJSONObject("notes")
        )
        // Favorite is the only field read as a TimestampedFlag; the others are strings or a string
        // set.
        result.favorite = TimestampedFlag.parse(
            encryptionKey,
            authToken,
            json.optJSONObject("favorite")
        )
        result.color = StringItem.parse(
            encryptionKey,
            authToken,
            json.optJSONObject("color")
        )
        result.tags = StringSetItem.parse(
            encryptionKey,
            authToken,
            json.optJSONObject("tags")
        )
        return result

    }
}
