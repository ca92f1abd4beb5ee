/*
 * Holds a record's creation, modification and last-use timestamps as strings, with setters that
 * cascade forward. Setting createdAt also sets modifiedAt and lastUsedAt, and setting modifiedAt
 * also sets lastUsedAt.
 */
package app.records

import app.model.BaseModel
import app.model.JsonStringParser
import com.brarilia.common.GSONModel

class RecordMetadata(createdAt: String = "") : BaseModel(), GSONModel {
    var createdAt: String = createdAt
        set (value) {
            field = value
            modifiedAt = value
            lastUsedAt = value
        }

    var modifiedAt: String = createdAt
        set (value) {
            field = value
            lastUsedAt = value
        }

    var lastUsedAt: String = createdAt

    companion object: JsonStringParser() {

    }

    /**
     * Order matters here: each later assignment overwrites what the earlier setter cascaded.
     */
    constructor(metadata: RecordMetadata): this() {
        this.createdAt = metadata.createdAt
        this.modifiedAt = metadata.modifiedAt
        this.lastUsedAt = metadata.lastUsedAt
    }
}
