/*
 * Gson model for an app instance's attributes, mapping snake_case JSON keys to properties. Every
 * field is nullable and defaults to null, and status is kept as a raw JsonObject rather than a
 * typed model.
 */
package api.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class AppInstanceAttributes(
    @SerializedName("status") var status: JsonObject? = null,
    @SerializedName("state") var state: String? = null,
    @SerializedName("date_added") var dateAdded: String? = null,
    @SerializedName("date_updated") var dateUpdated: String? = null,
    @SerializedName("date_churned") var dateChurned: String? = null,
    @SerializedName("download_source") var downloadSource: String? = null,
    @SerializedName("bundle_id") var bundleId: String? = null,
    @SerializedName("app_version") var appVersion: String? = null,
    @SerializedName("service") var service: String? = null,
    @SerializedName("reg_id") var regId: String? = null
) : BaseAttributes() {
}
