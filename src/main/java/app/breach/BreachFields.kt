package app.breach

import app.storage.model.StringItem
import com.brarilia.common.GSONModel

/**
 * Fields of a deleted unknown breach: the key of the breach the user removed.
 */
class BreachFields(breachKey: String = "", modifiedAt: String = "") : GSONModel {
    var breachKey: StringItem = StringItem(breachKey, modifiedAt)
}
