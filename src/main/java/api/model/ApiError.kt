/*
 * Gson maps each JSON member of one error entry onto the field carrying the same serialized name.
 */
package api.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of the "errors" array.
 */
class ApiError {
    @SerializedName("status")
    var status: String = ""

    @SerializedName("code")
    var code: String? = null

    @SerializedName("title")
    var title: String = ""

    @SerializedName("detail")
    var detail: String = ""
}
