package api.model

import com.google.gson.annotations.SerializedName

/**
 * A to-one link: one entry under "data".
 */
data class Relationship(
    @SerializedName("data") var data: RelationshipData?
)
