/*
 * Models a note whose title, notes, favorite flag, color and tags each carry their own
 * modification time inside a NoteContent, while RecordMetadata holds the creation, last-use and
 * overall modification times. Each content setter stamps the changed field and metadata.modifiedAt
 * with the same timestamp, which defaults to the current GMT time where a default exists. Equality
 * and hashing look only at the content.
 */
package note

import android.graphics.Color
import app.breach.api.AccountBreachInfo
import app.records.RecordMetadata
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper

class Note2(
    title: String? = null,
    notes: String? = null,
    favorite: Boolean? = null,
    color: String? = "#B2BDC8",
    createdAt: String = DateHelper.currentTimestampGmt(),
    val id: String = VaultIds.newGuid()
) : GSONModel, AccountBreachInfo {

    /**
     * Copies content values, id, metadata times and version, but each per-field timestamp starts
     * at the source's createdAt rather than at its own value.
     */
    constructor(model: Note2) : this(
        title = model.titleText,
        notes = model.notes,
        favorite = model.isMarkedFavorite,
        color = model.colorHex,
        createdAt = model.createdAt,
        id = model.id
    ) {
        // setTags stamps metadata.modifiedAt with the current time, so updateModifiedAt must
        // follow it to restore the source's value; the tags' own modifiedAt still becomes now.
        setTags(model.tagSet)
        updateModifiedAt(model.updatedAt)
        // setLastUsedAt writes lastUsedAt, which is what getLastUsedAt returns, so this copies that
        // field unchanged.
        setLastUsedAt(model.lastUsedAt)
        version = model.version
    }

    private fun currentTimestamp(): String {
        return DateHelper.currentTimestampGmt()
    }

    /**
     * Every content field starts with createdAt as its modifiedAt, so a fresh note's fields and
     * metadata share one creation time.
     */
    var data: NoteContent = NoteContent(
        title = title,
        notes = notes,
        favorite= favorite,
        color = color,
        timestamp = createdAt
    )
    var metadata: RecordMetadata =RecordMetadata(createdAt = createdAt)
    var version: String = "2"

    override val recordType: RecordType
        get() = RecordType.NOTE

    val colorInt: Int
        get() {
            val hex = colorHex
            // An empty colorHex falls back to the default gray; any other string Color.parseColor
            // cannot read throws IllegalArgumentException.
            return Color.parseColor(hex.ifEmpty { "#B2BDC8" })
        }

    fun setColorInt(colorInt: Int, timestamp: String = currentTimestamp()) {
        // Drops the alpha byte and pads to six uppercase digits, e.g. 0xFF336699 becomes
        // "#336699".
        val hex = String.format("#%06X", colorInt and 0xFFFFFF)
        setColor(hex, timestamp)
    }

    fun setFavorite(favorite: Boolean, timestamp: String = currentTimestamp()) {
        data.favorite.value = favorite
        data.favorite.modifiedAt = timestamp
        metadata.modifiedAt = timestamp
    }

    /**
     * Writes lastUsedAt, the field getLastUsedAt and the copy constructor read back.
     */
    fun setLastUsedAt(timestamp: String) {
        metadata.lastUsedAt = timestamp
    }

    fun updateModifiedAt(timestamp: String) {
        metadata.modifiedAt = timestamp
    }

    /**
     * Callers must supply the timestamp here; it becomes both the notes field's and the record's
     * modification time.
     */
    fun setNotes(notes: String, timestamp: String) {
        data.notes.value = notes
        data.notes.modifiedAt = timestamp
        metadata.modifiedAt = timestamp
    }

    fun setColor(color: String, timestamp: String) {
        data.color.value = color
        data.color.modifiedAt = timestamp
        metadata.modifiedAt = timestamp
    }

    /**
     * Replaces the whole tag collection rather than merging, and stamps it even when the new tags
     * equal the old ones.
     */
    fun setTags(tags: Collection<String>, timestamp: String = currentTimestamp()) {
        data.tags.clear()
        data.tags.addAll(tags)
        data.tags.modifiedAt = timestamp
        metadata.modifiedAt = timestamp
    }

    fun addTag(tag: String, timestamp: String = currentTimestamp()) {
        data.tags.add(tag)
        data.tags.modifiedAt = timestamp
        metadata.modifiedAt = timestamp
    }

    /**
     * Stamps tags and metadata even when tagName was not present.
     */
    fun removeTag(tagName: String, timestamp: String = currentTimestamp()) {
        data.tags.remove(tagName)
        data.tags.modifiedAt = timestamp
        metadata.modifiedAt = timestamp
    }

    fun setTitle(title: String, timestamp: String = currentTimestamp()) {
        data.title.value = title
        data.title.modifiedAt = timestamp
        metadata.modifiedAt = timestamp
    }

    override val key: String
        get() = titleText

    val createdAt: String
        get() = metadata.createdAt

    val lastUsedAt: String
        get() = metadata.lastUsedAt

    val updatedAt: String
        get() = metadata.modifiedAt

    val notes: String
        get() = data.notes.value

    val colorHex: String
        get() = data.color.value

    @Suppress("UNCHECKED_CAST")
    val tagSet: Set<String>
        get() = data.tags.value

    val titleText: String
        get() = data.title.value

    override val recordId: String
        get() = id

    override val date: String
        get() = createdAt

    override val isMarkedFavorite: Boolean
        get() = data.favorite.value

    override val tagNames: Set<String>
        get() = tagSet

    override val title: String
        get() = updatedAt

    override val lastUsedDate: String
        get() = lastUsedAt

    /**
     * Compares only data, so notes with different ids, metadata or versions but the same content
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Note2 && data == other.data
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }
}
