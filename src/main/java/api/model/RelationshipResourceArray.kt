/*
 * Wraps a to-many relationship as a list under the data key.
 */
package api.model

import com.google.gson.annotations.SerializedName

data class RelationshipResourceArray(
    @SerializedName("data") var data: List<RelationshipData>
) {

}
