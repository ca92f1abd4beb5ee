/*
 * Holds a vault item's name, type, entity id and compressed flag, each stamped with the same
 * timestamp, and defines value equality over all four.
 */
package app.vault2

import com.brarilia.common.GSONModel
import app.storage.model.StringItem
import app.storage.model.TimestampedFlag

class ItemFields(
    name: String? = null,
    type: String? = null,
    entityId: String? = null,
    timestamp: String = ""
) : GSONModel {

    /**
     * A null name becomes an empty string, so name.value is never null; type and entityID follow
     * the same rule.
     */
    var name: StringItem = StringItem(name ?: "",timestamp)

    var type: StringItem = StringItem(type ?: "",timestamp)

    var compressed: TimestampedFlag = TimestampedFlag(false, timestamp)

    var entityID: StringItem = StringItem(entityId ?: "",timestamp)

    override fun equals(other: Any?): Boolean {
        return other is ItemFields && (name == other.name && type == other.type &&
                compressed == other.compressed && entityID == other.entityID)
    }

    /**
     * Combines the same four fields that equals compares, so objects that are equal always hash
     * the same.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + compressed.hashCode()
        result = 31 * result + entityID.hashCode()
        return result
    }

}
