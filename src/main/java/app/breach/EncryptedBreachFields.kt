/*
 * Holds a breach record's five string fields as a GSON model, each wrapped in a StringItem stamped
 * with the GMT time the object was built.
 */
package app.breach

import app.storage.model.StringItem
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.utils.DateHelper

class EncryptedBreachFields(
    password: String = "",
    type: String = "",
    domain: String = "",
    breachId: String = "",
    date: String = ""
) : GSONModel {
    /**
     * Read once per instance, so all five items start with the same timestamp.
     */
    private val modifiedAt = DateHelper.currentTimestampGmt()
    var password: StringItem = StringItem(password, modifiedAt)
    var type: StringItem = StringItem(type, modifiedAt)
    var domain: StringItem = StringItem(domain, modifiedAt)
    var breachId: StringItem = StringItem(breachId, modifiedAt)
    var date: StringItem = StringItem(date, modifiedAt)
}
