/*
 * Gson model with package name, purchase id and token, all required non-null vals.
 */
package api.model

import com.google.gson.annotations.SerializedName

data class ThirdPartyDetails(
    @SerializedName("package_name") val packageName: String,
    @SerializedName("purchase_id") val purchaseId: String,
    @SerializedName("token") val token: String
)
