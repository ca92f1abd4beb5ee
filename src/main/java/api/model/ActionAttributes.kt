/*
 * Gson-mapped attributes of an action, each field bound to a snake_case JSON key. All fields are
 * nullable strings except custom, which defaults to an empty JsonObject; the class extends
 * BaseAttributes.
 */
package api.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class ActionAttributes(
        @SerializedName("action_type")
        var actionType: String? = null,
        @SerializedName("status")
        var status: String? = null,
        @SerializedName("error_code")
        var errorCode: String? = null,
        @SerializedName("error_description")
        var errorDescription: String? = null,
        @SerializedName("custom")
        var custom: JsonObject = JsonObject(),
        @SerializedName("date_added")
        var dateAdded: String? = null,
        @SerializedName("date_updated")
        var dateUpdated: String? = null
) : BaseAttributes()
