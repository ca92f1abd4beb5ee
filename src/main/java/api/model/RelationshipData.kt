/*
 * Type and id pair naming one related resource; both are required.
 */
package api.model

import com.google.gson.annotations.SerializedName

data class RelationshipData(
    @SerializedName("type") var type: String,
    @SerializedName("id") var id: String
)
