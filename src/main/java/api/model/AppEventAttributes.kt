/*
 * Gson model for an app event's attributes; each field is nullable with a null default, so any
 * JSON key left out of the payload stays null.
 */
package api.model

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class AppEventAttributes(
    @SerializedName("event_type") var eventType: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("parameters") var parameters: JsonObject? = null,
    @SerializedName("experiments") var experiments: JsonArray? = null,
    @SerializedName("service") var service: String? = null,
    @SerializedName("timestamp") var timestamp: String? = null
) : BaseAttributes() {

}
