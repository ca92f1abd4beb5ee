/*
 * Holds a note's content in a NoteData and its timestamps in a Metadata, and exposes them through
 * the RecordItem getters. Each setter writes the new value, stamps that field's own modifiedAt,
 * and copies the same stamp to metadata.modifiedAt. The companion's fromJson builds a Note from
 * stored JSON and keeps the raw text. toJson then starts from that text, or from a Gson
 * serialization of this note, and writes the current data, metadata, id and version over it. Keys
 * that those writes leave alone are kept.
 */
package com.brarilia.passwordmanager.models.noteModels

import android.graphics.Color
import app.shared.core.model.Metadata
import app.shared.core.model.factory.ModelFactory
import app.shared.core.model.field.Favorite
import app.shared.core.model.field.StringField
import app.shared.core.model.field.TagsField
import app.shared.core.model.note.NoteData
import app.shared.core.record.list.RecordItem
import app.shared.core.util.Clock
import app.shared.core.util.Util
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.models.RecordType
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Title, notes, favorite, color and createdAt go into NoteData, and createdAt also goes into
 * Metadata. A fresh id is generated when none is passed.
 */
class Note(
    title: String? = null,
    notes: String? = null,
    isFavorite: Boolean? = null,
    colorHex: String? = "#B2BDC8",
    createdAt: String = Clock.now(),
    val id: String = Util.generateUniqueId()
): GSONModel, RecordItem {

    /**
     * createdAt comes from readCreatedAt and modifiedAt from readLastModified, so both metadata
     * timestamps carry over unchanged.
     */
    constructor(note: Note): this(note.readTitle, note.notes, note.isFavorite, note.colorHex, note.readCreatedAt, note.id) {
        this.replaceTags(note.readTags)
        this.setModifiedAt(note.readLastModified)
        this.metadata.timestamp = note.metadata.timestamp
        this.version = note.version
    }

    override fun getTitle(): String = readTitle

    override fun getTags(): MutableSet<String> = readTags

    override fun getCreatedAt(): String = readCreatedAt

    override fun getRecordType(): RecordType = RecordType.NOTE

    override fun getSummary(): String = ""

    /**
     * getLastModified reads metadata.modifiedAt, while getModifiedAt below reads
     * metadata.timestamp, which is a separate value.
     */
    override fun getLastModified(): String = readLastModified

    override fun getModifiedAt(): String = metadata.timestamp

    /**
     * An empty hex falls back to the default grey. Color.parseColor throws
     * IllegalArgumentException for any other text it cannot parse.
     */
    fun getColor(): Int = Color.parseColor(colorHex.let { if (it.isEmpty()) "#B2BDC8" else it })

    override val isFavorite: Boolean
        get() = data.favorite.value

    /**
     * fromJson replaces the whole data object, so these constructor values only matter for notes
     * built in code.
     */
    var data = NoteData(title, notes, isFavorite, colorHex, createdAt)
    var metadata = Metadata(createdAt)
    /**
     * fromJson overwrites this with the JSON "version" when that key is present.
     */
    var version = "2"

    override fun getNoteId(): String = id

    val notes get() = data.notes.value
    val colorHex get() = data.color.value

    val readTags get() = data.tags.value
    val readTitle get() = data.title.value
    val readCreatedAt get() = metadata.createdAt
    val readLastModified get() = metadata.modifiedAt

    fun updateFavorite( value: Boolean, modifiedAt: String = Clock.now() ) {
        this.data.favorite.value = value
        this.data.favorite.modifiedAt = modifiedAt
        this.metadata.modifiedAt = modifiedAt
    }

    fun replaceTags( newTags: MutableCollection<String>, modifiedAt: String = Clock.now() ) {
        this.data.tags.clear()
        this.data.tags.addAll(newTags)
        this.data.tags.modifiedAt = modifiedAt
        this.metadata.modifiedAt = modifiedAt
    }

    fun addTag( tag: String, modifiedAt: String = Clock.now() ) {
        this.data.tags.add(tag)
        this.data.tags.modifiedAt = modifiedAt
        this.metadata.modifiedAt = modifiedAt
    }

    fun removeTag( tagName: String, modifiedAt: String = Clock.now() ) {
        this.data.tags.remove(tagName)
        this.data.tags.modifiedAt = modifiedAt
        this.metadata.modifiedAt = modifiedAt
    }

    fun setColor( color: Int, modifiedAt: String = Clock.now() ) {
        // Masking drops the alpha byte and keeps six hex digits; for example, 0xFFB2BDC8 becomes
        // "#B2BDC8".
        val hex: String = String.format("#%06X", (0xFFFFFF and color))
        this.data.color.value = hex
        this.data.color.modifiedAt = modifiedAt
        this.metadata.modifiedAt = modifiedAt
    }

    /**
     * Only the note-level stamp changes here; no field's modifiedAt is touched.
     */
    fun setModifiedAt( modifiedAt: String ) {
        this.metadata.modifiedAt = modifiedAt
    }

    fun setNotes( notes: String, modifiedAt: String ) {
        this.data.notes.value = notes
        this.data.notes.modifiedAt = modifiedAt
        this.metadata.modifiedAt = modifiedAt
    }

    fun setTitle( title: String, modifiedAt: String ) {
        this.data.title.value = title
        this.data.title.modifiedAt = modifiedAt
        this.metadata.modifiedAt = modifiedAt
    }

    /**
     * Only Metadata changes here; the createdAt that was passed into NoteData stays as it was.
     */
    fun setCreatedAt( createdAt: String ) {
        this.metadata.createdAt = createdAt
    }

    companion object : ModelFactory<Note, Note.Companion>() {
        override fun fromJson( key: String, id: String, json: JSONObject?): Note {
            // The passed id replaces the generated one. The default field values are discarded
            // when data is reassigned below.
            val model = Note(id = id)
            val data = json?.optJSONObject("data")

            // When "data" is missing, the note keeps an empty NoteData. When it is present, each
            // field is read from its own sub-object.
            val noteData = NoteData()
            if ( data != null ) {
                noteData.title = StringField.fromJson(key, id, data.optJSONObject("title"))
                noteData.notes = StringField.fromJson(key, id, data.optJSONObject("notes"))
                noteData.favorite = Favorite.fromJson(key, id, data.optJSONObject("favorite"))
                noteData.color = StringField.fromJson(key, id, data.optJSONObject("color"))
                noteData.tags = TagsField.fromJson(key, id, data.optJSONObject("tags"))
            }
            model.data = noteData
            model.metadata = Metadata.fromJson(key, id, json?.optJSONObject("metadata"))
            // optString falls back to the current "2" when the key is absent, and a null json
            // keeps it too.
            model.version = json?.optString("version", model.version) ?: model.version
            model.jsonString = json?.toString()
            return model
        }
    }

    /**
     * Marking the lazy delegate transient keeps Gson from serializing it as part of the note.
     */
    @delegate:Transient
    private val gson: Gson by lazy { Gson() }

    /** Serialized form of this note, reused by [toJson] as the base object. */
    @Transient
    private var jsonString: String? = null

    fun toJson(key: String): JSONObject {
        // Transient fields are skipped, so this serialization contains data, metadata, version and
        // id.
        if ( jsonString.isNullOrEmpty() ) jsonString = gson.toJson(this, Note::class.java)

        // Parsing a new object on each call means the edits below never change the stored
        // jsonString.
        val json = JSONObject(jsonString)
        json.put("id", id)

        // The base JSON must contain a "data" object, and later a "metadata" object; getJSONObject
        // throws JSONException when either is absent.
        val oldData = json.getJSONObject("data")
        this.data.writeTo(key, id, oldData)

        json
            .apply { put("data", oldData) }
            .apply {
                val oldMetadata = (json.getJSONObject("metadata"))
                metadata.writeTo(key, id, oldMetadata)
                put("metadata", oldMetadata)
            }
            .apply { put("version", version) }
        return json
    }

    override fun equals(other: Any?): Boolean {
        // Only content counts, so two notes with different ids or timestamps but equal data are
        // equal.
        if ( other is Note) return this.data == other.data
        return false
    }
    
    override fun hashCode(): Int = data.hashCode()
}
