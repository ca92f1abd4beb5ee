/*
 * Gson holder for the ApiError list under the "errors" key; it stays null when absent.
 */
package api.model

import com.google.gson.annotations.SerializedName

class ErrorList {
    @SerializedName("errors")
    var errors: List<ApiError>? = null
}
