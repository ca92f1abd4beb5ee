/*
 * Holds a note's content fields, each paired with a modification time; null arguments become empty
 * strings or false, and every field except tags starts with the single timestamp passed in.
 */
package note

import com.brarilia.common.GSONModel
import app.storage.model.StringItem
import app.storage.model.StringSetItem
import app.storage.model.TimestampedFlag

class NoteContent(
    title: String? = null,
    notes: String? = null,
    favorite: Boolean? = null,
    color: String? = null,
    timestamp: String = "",
    tags: MutableList<String> = mutableListOf<String>()
) : GSONModel {
    var title: StringItem = StringItem(
        value = title ?: "",
        modifiedAt = timestamp
    )
    var notes: StringItem = StringItem(
        value = notes ?: "",
        modifiedAt = timestamp
    )
    var favorite: TimestampedFlag = TimestampedFlag(
        value = favorite ?: false,
        modifiedAt = timestamp
    )
    var color: StringItem = StringItem(
        value = color ?: "",
        modifiedAt = timestamp
    )
    /**
     * Tags take no modification time from the timestamp argument.
     */
    var tags: StringSetItem = StringSetItem(value = tags)

    override fun equals(other: Any?): Boolean {
        return other is NoteContent && title == other.title && notes == other.notes && favorite == other.favorite && color == other.color && tags == other.tags
    }

    override fun hashCode(): Int {
        // Mixes the same five fields that equals compares, with multiplier 31, keeping hashCode
        // consistent with equals.
        var result = title.hashCode()
        result = 31 * result + notes.hashCode()
        result = 31 * result + favorite.hashCode()
        result = 31 * result + color.hashCode()
        result = 31 * result + tags.hashCode()
        return result
    }

}
